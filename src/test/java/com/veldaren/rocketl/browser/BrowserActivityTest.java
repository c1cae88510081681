/*
 * Exercises BrowserActivity under Robolectric, with ShadowWebView recording loaded URLs, history
 * and goBack calls, and StandInServer collecting tracked events. Each activity is built from the
 * BROWSER action intent with the URL as its data. setUp clears earlier events and resets the
 * search engine prefix, which the URL bar completes with the query. Tests call the chrome client
 * and key handling directly, then read the results off the shadow, the toolbar and the activity's
 * fields.
 */
package com.veldaren.rocketl.browser;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.PreferenceManager;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser: loading intents, the toolbar, back, share and the URL bar.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * A search-engine prefix; the URL bar's query goes after q=.
     */
    private static final String PORTAL = "http://search.portal.example/search?q=";
    private static final String YAHOO = "https://search.yahoo.com/yhs/search?hspart=PARTNER_ID&hsimp=PARTNER_IMPL&q=";

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        // Earlier tests' events are cleared so the search-event count starts at zero.
        server.clearEvents();
        // Set on every run because one test switches to PORTAL partway through.
        PreferenceManager.getInstance(app).setSearchEngine(YAHOO);
    }

    @Test
    public void loadsTheIntentUrlShowsTitleAndIconColourGoesBackAndShares() {
        BrowserActivity browser = open("http://news.example/story");
        ShadowWebView web = shadowOf(browser.mWebView);
        assertEquals("http://news.example/story", web.getLastLoadedUrl());
        // The WebView must report the mobile user agent from Constants.
        assertEquals(Constants.MOBILE_USER_AGENT, browser.mWebView.getSettings().getUserAgentString());

        browser.mWebViewChromeClient.onReceivedTitle(browser.mWebView, "Top story");
        assertEquals("Top story", browser.mToolbar.getTitle().toString());
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // rgb(255, 200, 0) is 0xFFFFC800; the expected toolbar colour 0xFFF8C800 differs, so the
        // toolbar takes a colour derived from the icon rather than the raw pixel.
        icon.eraseColor(Color.rgb(255, 200, 0));
        browser.mWebViewChromeClient.onReceivedIcon(browser.mWebView, icon);
        int primary = app.getResources().getColor(R.color.primary);
        // The colour is applied asynchronously, so the loop advances the looper 400 ms at a time
        // until the toolbar leaves the primary colour or 5 s of real time pass; one more second
        // then lets it settle.
        long end = System.currentTimeMillis() + 5000;
        while (toolbarColor(browser) == primary && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0xFFF8C800, toolbarColor(browser));

        // Two history entries make goBack possible, so back must call goBack once and leave the
        // activity running.
        web.pushEntryToHistory("http://news.example/");
        web.pushEntryToHistory("http://news.example/story");
        browser.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(browser.isFinishing());

        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, and its text
        // ends with " - " plus the current URL.
        browser.mToolbar.getMenu().performIdentifierAction(R.id.browser_share, 0);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - " + browser.mWebView.getUrl()));
    }

    @Test
    public void intentUrlsStartTheirAppAndFinish() {
        // An intent: URI is parsed into an intent for its package, started with the BROWSABLE
        // category, and then the browser finishes.
        BrowserActivity browser = open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.example.scanner", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void urlBarOpensUrlsSearchesTextOnceAndSuggestsHistory() {
        BrowserActivity browser = open("http://start.example/");
        ShadowWebView web = shadowOf(browser.mWebView);
        AutoCompleteTextView bar = browser.urlBar;

        bar.setText("example.com");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com", web.getLastLoadedUrl());

        // enter: searched on key down only (the key up does not search the bar's new text)
        bar.setText("red shoes");
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The space in the query is encoded as "+".
        assertEquals(YAHOO + "red+shoes", web.getLastLoadedUrl());

        // an enter that reaches the field's own key handling runs its editor action
        PreferenceManager.getInstance(app).setSearchEngine(PORTAL);
        bar.setText("blue hat");
        // Calling onKeyDown skips key dispatch. The PORTAL prefix also gets &uuid= appended after
        // the query, which the YAHOO prefix did not.
        bar.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(PORTAL + "blue+hat&uuid="));

        HistoryDatabase.getInstance(app).visitHistoryItem("http://garden.example/roses", "Rose garden");
        bar.requestFocus();
        bar.setText("rose gar");
        long end = System.currentTimeMillis() + 5000;
        // Suggestions fill the adapter asynchronously; the looper is idled until at least one is
        // there or 5 s pass.
        while (bar.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Position 0 picks the first suggestion; the views are passed as null.
        bar.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("http://garden.example/roses", web.getLastLoadedUrl());
    }

    @Test
    public void aSearchResultPageIsTrackedOnceWhenItFinishes() throws Exception {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent("http://start.example/")).setup();
        BrowserActivity browser = controller.get();
        // the host's WebView cannot take focus: the URL bar gives it up as when the page is touched
        browser.urlBar.setFocusable(false);
        // Completes a first page load before the new intent arrives.
        shadowOf(browser.mWebView).performSuccessfulPageLoadClientCallbacks();
        // newIntent delivers the search URL to the running activity rather than a new one.
        controller.newIntent(intent(YAHOO + "cats"));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        // Events arrive at the server on other threads, so this waits in real time; the extra 300
        // ms gives a second event time to arrive before the count is checked.
        while (server.events("search").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(1, server.events("search").size());
        assertEquals("cats", server.events("search").get(0).get("searchTerm"));
        assertEquals("homepage", server.events("search").get(0).get("event_location"));
        assertEquals(YAHOO + "cats", browser.urlBar.getText().toString());
    }

    private static int toolbarColor(BrowserActivity browser) {
        // Assumes the toolbar background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) browser.mToolbar.getBackground()).getColor();
    }

    private BrowserActivity open(String url) {
        return Robolectric.buildActivity(BrowserActivity.class, intent(url)).setup().get();
    }

    private Intent intent(String url) {
        // Carries the BROWSER action and the URL as data, with the class set explicitly.
        return new Intent("com.xdev.messenger.plus.action.BROWSER", Uri.parse(url)).setClass(app, BrowserActivity.class);
    }
}
