/*
 * Checks TrendingKeywordsManager against the ad platform served by StandInServer, where
 * AdPlatform.setShow picks the list the server returns. Each test forces a reload with reportClick
 * and sees it finish through the registered callback, which appends the manager to loads. The
 * manager is a shared singleton, so setUp registers and tearDown unregisters the callback, and
 * tearDown puts show back to true. The cache test moves the private lastKeywordsRefresh field back
 * by reflection to fake elapsed time without waiting.
 */
package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AdPlatform;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Trending keywords from the ad platform stand-in: its ads when SearchBuzz "Show" is false, Yahoo
 * trending terms (stand-in) with the platform's templates and colours when it is true.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendingKeywordsManagerTest {
    /**
     * Filled on the main looper once per finished load; callers clear it before asking and poll
     * until it is non-empty.
     */
    private final List<TrendingKeywordsManager> loads = new ArrayList<>();
    private final TrendingKeywordsManager.Callbacks callbacks = new TrendingKeywordsManager.Callbacks() {
        @Override
        public void onLoaded(TrendingKeywordsManager trendingKeywordsManager) {
            loads.add(trendingKeywordsManager);
        }
    };
    private TrendingKeywordsManager tkm;
    private StandInServer server;

    @Before
    public void setUp() {
        // Started before the manager's first request so that request reaches this server.
        server = StandInServer.startFor(RuntimeEnvironment.getApplication());
        tkm = TrendingKeywordsManager.getInstance();
        tkm.register(callbacks);
    }

    @After
    public void tearDown() {
        tkm.unregister(callbacks);
        AdPlatform.setShow(true);
    }

    @Test
    public void showFalseKeepsTheAdsColouredByTheirPosition() {
        List<BuzzWordAd> ads = load(false);

        assertEquals(5, ads.size());
        assertEquals("cheap flights", ads.get(0).keyword);
        assertEquals(Integer.valueOf(101), ads.get(0).adId);
        assertTrue(ads.get(0).isSponsored);
        // sponsored ads take the sponsored palette by their index in the whole list, organic ads
        // the organic one
        assertColours(ads.get(0), "#FFF59D", "#222222");
        assertColours(ads.get(1), "#6A1B9A", "#FFFFFF");
        assertColours(ads.get(2), "#FFE082", "#222222");
        assertColours(ads.get(3), "#1565C0", "#FFFFFF");
        // The impression URL carries the ad id and the background colour as lower-case ARGB hex:
        // #FFF59D is 0xFFFFF59D, which gives fffff59d.
        assertEquals(server.url() + "/adp/impression?adid=101&color=fffff59d", ads.get(0).impressionUrl);
        assertEquals("ff2e7d32", Uri.parse(ads.get(4).clickUrl).getQueryParameter("color"));
    }

    @Test
    public void showTrueFillsTheTemplatesWithYahooTermsOrganicFirst() {
        List<BuzzWordAd> terms = load(true);

        assertEquals(5, terms.size());
        // Organic terms come first: indices 0 to 3 are organic with no ad id, and index 4 is the
        // sponsored one.
        assertEquals("election results", terms.get(0).keyword);
        assertNull(terms.get(0).adId);
        assertFalse(terms.get(3).isSponsored);
        assertEquals("car insurance quotes", terms.get(4).keyword);
        assertTrue(terms.get(4).isSponsored);
        // each group cycles its own palette
        assertColours(terms.get(0), "#1565C0", "#FFFFFF");
        assertColours(terms.get(3), "#1565C0", "#FFFFFF");
        // The sponsored term at index 4 starts its own palette, so it gets #FFF59D, the same first
        // colour sponsored ad 0 had when show was false.
        assertColours(terms.get(4), "#FFF59D", "#222222");
        Uri click = Uri.parse(terms.get(0).clickUrl);
        // Scheme, authority and path are rebuilt by hand so the comparison ignores the query
        // string.
        assertEquals(server.url() + "/adp/click", click.getScheme() + "://" + click.getAuthority() + click.getPath());
        assertTrue(click.getQueryParameter("u").startsWith("https://search.yahoo.com/search?p=election%20results"));
        assertEquals("election results", click.getQueryParameter("kw"));
        assertEquals("ff1565c0", click.getQueryParameter("color"));
        // Terms have no ad id, so the impression URL carries the keyword instead, with spaces
        // encoded as %20.
        assertEquals(server.url() + "/adp/impression?kw=car%20insurance%20quotes&color=fffff59d", terms.get(4).impressionUrl);
    }

    @Test
    public void listIsKeptFiveMinutesAndAClickRenewsIt() throws Exception {
        BuzzWordAd first = load(false).get(0);
        // Only the server changes here; the manager still holds the show=false list until
        // something triggers a reload.
        AdPlatform.setShow(true);

        // At 4 minutes, under the 5-minute limit, the get returns the cached list, and 500 ms of
        // idling shows that no load started.
        age(TimeUnit.MINUTES.toNanos(4));
        loads.clear();
        assertEquals("cheap flights", tkm.getBuzzWordAds().get(0).keyword);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(loads.isEmpty());

        // A click reloads whatever the list's age, so the next list is the show=true one.
        tkm.reportClick(first);
        assertEquals("election results", waitForList().get(0).keyword);

        AdPlatform.setShow(false);
        // Aging by 5 minutes reaches the limit, so a plain get reloads and brings the show=false
        // ads back.
        age(TimeUnit.MINUTES.toNanos(5));
        assertEquals("cheap flights", waitForList().get(0).keyword);
    }

    /** Moves the last load back by the given time. */
    private void age(long nanos) throws Exception {
        Field refresh = TrendingKeywordsManager.class.getDeclaredField("lastKeywordsRefresh");
        refresh.setAccessible(true);
        // The field holds a boxed Long in nanoseconds, so subtracting moves the last refresh into
        // the past.
        refresh.set(tkm, (Long) refresh.get(tkm) - nanos);
    }

    private List<BuzzWordAd> load(boolean show) {
        AdPlatform.setShow(show);
        // A null id forces a reload the same way a click does; the cast picks the Integer overload
        // over the BuzzWordAd one.
        tkm.reportClick((Integer) null);
        return waitForList();
    }

    /** Asks for the list, then waits for a load it started (if any) to be heard. */
    private List<BuzzWordAd> waitForList() {
        loads.clear();
        // This first get may start a load; the loop then advances simulated time in 20 ms steps
        // for up to 5 s of real time. If no load starts, the loop runs to the deadline and the
        // cached list comes back.
        tkm.getBuzzWordAds();
        long end = System.currentTimeMillis() + 5000;
        while (loads.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        return tkm.getBuzzWordAds();
    }

    private static void assertColours(BuzzWordAd ad, String background, String text) {
        // bgColor is a nullable Integer while textColor is an int, which is why only the first
        // comparison boxes its value.
        assertEquals(Integer.valueOf(Color.parseColor(background)), ad.bgColor);
        assertEquals(Color.parseColor(text), ad.textColor);
    }
}
