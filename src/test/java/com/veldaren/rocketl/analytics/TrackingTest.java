/*
 * Drives install attribution and event tracking through Utils, install-referrer broadcasts and
 * application startup, then reads what reached StandInServer's tracking endpoint. It uses the
 * ExtrasTestSupport helpers server, awaitEvent, awaitEvents and idle, and awaitEvent returns the
 * event's parameters as a map. Attribution values are checked in the default SharedPreferences
 * under pbid, subid and placement. The retention test rewrites the stored install time to place
 * the app on a chosen day.
 */
package com.veldaren.rocketl.analytics;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.applinks.AppLinkData;
import com.veldaren.rocketl.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;

/**
 * Install attribution (install referrer, deferred app link) and event tracking with retention
 * events, checked at the stand-in server's tracking endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void trackedEventsReachTheEndpointWithTheirParameters() {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        // The stored pbid must show up in the event as pubid.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pbid", "77").commit();

        Utils.trackEvent("user_opened_app", app, "home", Collections.singletonMap("app_package", "com.example.calc"), true);
        Map<String, String> event = awaitEvent(server, "user_opened_app");
        assertEquals("home", event.get("eventsource"));
        assertEquals("com.example.calc", event.get("app_package"));
        assertEquals("77", event.get("pubid"));
        // The uuid must be 32 lower-case hex digits with no dashes.
        assertTrue(event.get("uuid").matches("[0-9a-f]{32}"));

        // The arguments are term, location and type, in that order, and arrive as searchTerm,
        // event_location and searchType.
        Utils.trackSearch("cheap flights", "lockscreen", "voice");
        Map<String, String> search = awaitEvent(server, "search");
        assertEquals("cheap flights", search.get("searchTerm"));
        assertEquals("voice", search.get("searchType"));
        assertEquals("lockscreen", search.get("event_location"));
    }

    @Test
    public void retentionEventsFireOnDayOneSevenAndThirtyOnceEach() {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        int opens = 0;
        // Days run 1, 7, 30 in order, and opens holds the running total of app_open events: 4, 8,
        // 12, then 13 after the final open.
        for (int day : new int[]{1, 7, 30}) {
            installedDaysAgo(app, day);
            // several events on that day, sent at once: the retention event goes out once
            for (int i = 0; i < 4; i++) {
                Utils.trackEvent("app_open", app);
            }
            awaitEvents(server, "app_open", opens += 4);
            awaitEvent(server, "day_" + day + "_retention");
        }
        // One more open on day 30 must not repeat any retention event, so each count stays at 1.
        Utils.trackEvent("app_open", app);
        awaitEvents(server, "app_open", ++opens);
        assertEquals(1, server.events("day_1_retention").size());
        assertEquals(1, server.events("day_7_retention").size());
        assertEquals(1, server.events("day_30_retention").size());
    }

    @Test
    public void installReferrerStoresPlacementPbidAndSubidOnce() {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        // The referrer's value is itself URL-encoded; once %26 and %3D are decoded, it carries
        // placement=searchbar, pbid=7 and subid=9.
        app.sendBroadcast(referrer("utm_source=ads%26placement%3Dsearchbar%26pbid%3D7%26subid%3D9"));
        // Runs the main looper so the broadcast reaches the receiver.
        idle();
        Map<String, String> pubid = awaitEvent(server, "pubid_set");
        assertEquals("tracking_receiver", pubid.get("eventsource"));
        awaitEvent(server, "subid_set");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("searchbar", prefs.getString("placement", null));
        assertEquals("7", prefs.getString("pbid", null));
        assertEquals("9", prefs.getString("subid", null));

        // a later referrer keeps the first values
        app.sendBroadcast(referrer("placement=other&pbid=8&subid=10"));
        idle();
        // The second referrer still sends pubid_set, so the count becomes 2, yet the stored values
        // stay the first ones.
        awaitEvents(server, "pubid_set", 2);
        assertEquals("7", prefs.getString("pbid", null));
        assertEquals("9", prefs.getString("subid", null));
        assertEquals("searchbar", prefs.getString("placement", null));

        // a malformed escape still reaches the campaign forward
        app.sendBroadcast(referrer("pbid=8%zz"));
        idle();
        // The malformed value is logged unchanged, as the third entry under the CampaignTracking
        // tag.
        assertEquals("referrer pbid=8%zz", ShadowLog.getLogsForTag("CampaignTracking").get(2).msg);
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void deferredAppLinkStoresAttributionAsTheAppStarts() {
        // the ad network hands this link to the install; LauncherApp fetches it as it starts
        AppLinkData.setDeferredTargetUri(Uri.parse("launcher://open?pbid=5&subid=6&placement=feed"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            StandInServer server = server();
            Map<String, String> pubid = awaitEvent(server, "pubid_set");
            assertEquals("fb_deeplink", pubid.get("eventsource"));
            awaitEvent(server, "subid_set");
            awaitEvent(server, "placement_set");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            assertEquals("5", prefs.getString("pbid", null));
            assertEquals("6", prefs.getString("subid", null));
            assertEquals("feed", prefs.getString("placement", null));
        } finally {
            // Cleared in finally because this static value would otherwise carry into later tests
            // in the same JVM.
            AppLinkData.setDeferredTargetUri(null);
        }
    }

    private static Intent referrer(String referrer) {
        // The package is set so the broadcast goes only to this app's receivers.
        return new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", referrer);
    }

    private static void installedDaysAgo(Application app, int days) {
        // The extra hour keeps the gap above N whole days; for day 7, the install time is now
        // minus 169 hours.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_install_timestamp",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(1)).commit();
    }
}
