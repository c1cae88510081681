/*
 * Opens MainLauncher on the news page (-304), whose feed rows come from AdPlatform through
 * StandInServer. It checks tag, article and ad card rows, the impression and click events sent to
 * the server, paging and refresh, and the page's search bar. setUp waits for the first 6 rows, and
 * the tests then read view holders after scrolling to them. Started activities are filtered for
 * BrowserActivity because the launcher may start its own prompts first.
 */
package com.veldaren.rocketl.customcontent.news;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.RMTagView;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdPlatform;
import standin.StandInServer;

import static com.veldaren.rocketl.FeedWaits.assertRowsWithoutImageHideIt;
import static com.veldaren.rocketl.FeedWaits.idle;
import static com.veldaren.rocketl.FeedWaits.loadAds;
import static com.veldaren.rocketl.FeedWaits.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news page (-304) in MainLauncher: its feed rows (buzzword tags, featured content, ad card)
 * from the ad platform stand-in, paging, refresh and its own search bar.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPagerViewTest {
    private Application app;
    private StandInServer server;
    private MainLauncher launcher;
    private NewsPagerView page;
    private RecyclerView feed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        loadAds();
        launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        // Events from launcher startup are cleared, so later event checks only see what the news
        // page sends.
        server.clearEvents();
        launcher.moveToCustomContentScreen(-304L, false);
        idle(100);
        // The page is located by searching the view tree instead of by id.
        page = find(launcher.getWindow().getDecorView(), NewsPagerView.class);
        feed = (RecyclerView) page.findViewById(R.id.recyclerView_news_tab);
        // The first page of the feed is 6 rows: tags at 0, featured content at 1 and the ad card
        // at 5.
        waitForItems(6);
    }

    @Test
    public void feedRowsShowTagsArticlesAndAnAdAndOpenTheBrowser() {
        // tags shown report their impressions, a tapped tag its click
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the impression of ad 105 shows that the tags were reported; ad 101's
                // impression is then read.
                return impression("105") != null;
            }
        });
        assertEquals("news_feed_open_source", impression("101").get("eventsource"));
        assertEquals("tag_view_news_feed", impression("101").get("eventlocation"));
        RMTagView tags = (RMTagView) holder(0).findViewById(R.id.search_tagview);
        assertEquals("Home insurance", ((TextView) tags.getChildAt(1)).getText().toString());
        // a tap while the list is being rebuilt (no adapter position) is dropped
        feed.getAdapter().notifyDataSetChanged();
        tags.getChildAt(1).performClick();
        assertEquals(null, nextBrowser());
        // Idling lets the list rebind, so the same tap now opens the browser with the tag's ad id
        // and event source.
        idle(50);
        tags.getChildAt(1).performClick();
        Uri tagUri = browserStarted().getData();
        assertEquals("102", tagUri.getQueryParameter("adid"));
        assertEquals("news_feed_open_source", tagUri.getQueryParameter("eventsource"));
        assertEquals("tag_view_news_feed", tagUri.getQueryParameter("eventlocation"));

        View article = holder(1);
        assertEquals("City opens new riverside park", text(article, R.id.textViewHeadline));
        assertEquals("05/02/2019", text(article, R.id.textViewDate));
        article.performClick();
        Intent open = browserStarted();
        // Featured content opens with its content id in the cid query parameter.
        assertEquals("fc-1", Uri.parse(open.getDataString()).getQueryParameter("cid"));
        assertEquals("news_feed_item_click", open.getStringExtra("location"));

        ViewGroup adCard = (ViewGroup) holder(5).findViewById(R.id.facebook_card);
        View adPlaceholder = ((ViewGroup) adCard.getChildAt(0)).getChildAt(0);
        // Id 0 makes text() read the placeholder itself. Its text names the AdMob unit configured
        // for the news tab.
        assertTrue(text(adPlaceholder, 0).contains(app.getString(R.string.admob_news_tab_unit_id)));

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Click events reach the server asynchronously, so both are awaited before
                // reading.
                return !server.events("buzz_word_click").isEmpty() && !server.events("featured_content_clicked").isEmpty();
            }
        });
        assertEquals("tag_view_news_feed", server.events("buzz_word_click").get(0).get("event_location"));
        assertEquals("fc-1", server.events("featured_content_clicked").get(0).get("content_id"));
    }

    @Test
    public void pageTracksItsImpressionPagesOnScrollAndRefreshes() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.events("app_impression").isEmpty();
            }
        });
        assertEquals("news_widget", server.events("app_impression").get(0).get("eventsource"));
        TabLayout tabs = (TabLayout) page.findViewById(R.id.sliding_tabs_news);
        // A single "Trending" tab hosts the feed.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Trending", tabs.getTabAt(0).getText().toString());
        NewsTabFragment tab = fragment();
        assertTrue(tab.getFeedItems().get(0) instanceof FeedBuzz);
        assertTrue(tab.getFeedItems().get(5) instanceof FeedAdMediated);

        // scrolling to the end appends the next page and its ad card, reported as one range
        final List<String> inserted = new ArrayList<>();
        // The observer records each inserted range as "start+count".
        feed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        feed.scrollToPosition(5);
        idle(100);
        waitForItems(11);
        // The next page adds 5 rows at position 6, ad card included, in a single notification.
        assertEquals("[6+5]", inserted.toString());
        assertEquals("fc-5", ((FeaturedContent) tab.getFeedItems().get(6)).contentId);

        tab.onRefresh();
        // A refresh drops the appended page and reloads the first 6 rows.
        waitForItems(6);
        assertEquals("fc-1", ((FeaturedContent) tab.getFeedItems().get(1)).contentId);
    }

    @Test
    public void searchBarOpensTypedAndSpokenQueries() {
        TextView query = (TextView) page.findViewById(R.id.news_et_qsb_search);
        query.setText("example.com");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Input that looks like a domain opens as an http address.
        assertEquals("http://example.com", browserStarted().getDataString());
        // a question that only mentions a domain is searched, not opened as an address
        query.setText("is example.com down");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(browserStarted().getDataString().contains("is+example.com+down"));

        query.setText("pizza near me");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = browserStarted();
        assertTrue(search.getDataString().contains("pizza+near+me"));
        assertEquals("quick_search_bar", search.getStringExtra("location"));
        // A plain query is searched with location "quick_search_bar", and the field is cleared
        // afterwards.
        assertEquals("", query.getText().toString());

        page.findViewById(R.id.news_qsb_mic_btn).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // Voice input starts speech recognition for result 122. The recognised text is fed back by
        // hand and searched with location "voice".
        assertEquals(122, voice.requestCode);
        ArrayList<String> heard = new ArrayList<>();
        heard.add("weather tomorrow");
        shadowOf(launcher).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        Intent spoken = browserStarted();
        assertTrue(spoken.getDataString().contains("weather+tomorrow"));
        assertEquals("voice", spoken.getStringExtra("location"));
    }

    @Test
    public void rowsWithoutImageHideTheImageOfTheRecycledRow() throws Exception {
        // a Taboola row and an article, neither with an image, each after an article with one
        assertRowsWithoutImageHideIt(feed, fragment().getFeedItems());
    }

    private void waitForItems(final int count) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter() != null && feed.getAdapter().getItemCount() == count;
            }
        });
        // The idle lets the rows that were just counted bind before tests read them.
        idle(100);
    }

    private View holder(int position) {
        // Scrolling first and idling after gives the position a bound holder.
        feed.scrollToPosition(position);
        idle(50);
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent browserStarted() {
        idle(50);
        Intent intent = nextBrowser();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next started BrowserActivity, past the launcher's own prompts (overlay permission). */
    private Intent nextBrowser() {
        // Each non-browser intent is taken off the queue and dropped; null means none was started.
        for (Intent intent = shadowOf(launcher).getNextStartedActivity(); intent != null; intent = shadowOf(launcher).getNextStartedActivity()) {
            if (intent.getComponent() != null && BrowserActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private NewsTabFragment fragment() {
        // The news tab fragment is found by type among the launcher's fragments.
        for (Fragment fragment : launcher.getFragmentManager().getFragments()) {
            if (fragment instanceof NewsTabFragment) {
                return (NewsTabFragment) fragment;
            }
        }
        throw new AssertionError("no news tab");
    }

    private static String text(View view, int id) {
        // Id 0 means the given view is itself the TextView.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    private static Map<String, String> impression(String adId) {
        for (Map<String, String> hit : AdPlatform.impressions()) {
            // The first impression that matches both the ad id and the news feed tag location is
            // returned.
            if (adId.equals(hit.get("adid")) && "tag_view_news_feed".equals(hit.get("eventlocation"))) {
                return hit;
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search returns the first match in child order, or null when none is found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
