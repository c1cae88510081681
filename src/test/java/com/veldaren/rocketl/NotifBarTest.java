/*
 * Starts the notification bar service under Robolectric with ads preloaded, reads the posted bar's
 * expanded view to find its word buttons, and checks what clicking them produces: intents,
 * broadcasts, server events and ad impressions. A second test feeds active notifications to the
 * listener service and watches whether the bar under SEARCH_BAR_ID is posted again. setUp loads
 * the ads before every test, and tearDown sets the ad platform's show flag back to true so later
 * tests do not inherit it as false.
 */
package com.veldaren.rocketl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldaren.rocketl.search.SearchActivity;
import com.xdev.messenger.plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdPlatform;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.veldaren.rocketl.FeedWaits.idle;
import static com.veldaren.rocketl.FeedWaits.loadAds;
import static com.veldaren.rocketl.FeedWaits.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buzzword notification bar (NotifForegroundService), its word clicks (NotifBroadcastReceiver)
 * and the listener that keeps it on top (NotifListenerService), with the ad platform stand-in
 * answering its ads (SearchBuzz "Show" false).
 */
@RunWith(RobolectricTestRunner.class)
public class NotifBarTest {
    /**
     * Both tests read and cancel the bar through this id.
     */
    private static final int SEARCH_BAR_ID = 8675309;

    private Application app;
    private StandInServer server;
    private NotificationManager nm;
    /**
     * Set by startBar so that the listener test can later destroy the bar service.
     */
    private ServiceController<NotifForegroundService> barService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        server.clearEvents();
        // Ads are loaded before any bar is built, so the bar's words come from them.
        loadAds();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        AdPlatform.setShow(true);
    }

    @Test
    public void barShowsTheWordsAndAWordClickOpensItsUrl() {
        final ViewGroup words = startBar();
        Notification bar = shadowOf(nm).getNotification(SEARCH_BAR_ID);
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(bar.contentIntent).getSavedIntent();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("search_notif_bar", open.getStringExtra(app.getString(R.string.search_activity_open_source_extra_key)));
        // Five words are shown, and the first is the keyword from loadAds with a capital first
        // letter.
        assertEquals(5, words.getChildCount());
        assertEquals("Cheap flights", ((TextView) words.getChildAt(0)).getText().toString());

        // each word carries its own ad, not the first word's
        Uri uri = null;
        for (int i = 0; i < 5; i++) {
            words.getChildAt(i).performClick();
            // Lets the click's handler run its posted work before the started activity is read.
            idle(100);
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            uri = view.getData();
            // Word i carries ad id 101 + i, so the first word gives 101 and the fifth gives 105;
            // the check fails if every word reused the first ad.
            assertEquals(String.valueOf(101 + i), uri.getQueryParameter("adid"));
        }
        // After the loop, uri holds the fifth click: the server's ad click path with the
        // notification bar as event source.
        assertEquals(server.url() + "/adp/click", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        assertEquals("tag_view_search_notif", uri.getQueryParameter("eventsource"));
        // The click also sends ACTION_CLOSE_SYSTEM_DIALOGS, so the shade closes as the ad opens.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, lastBroadcast().getAction());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test polls until all five click events and the impression of the last ad,
                // 105, have arrived.
                return server.events("buzz_word_click").size() == 5 && impression("105") != null;
            }
        });
        List<String> sources = new ArrayList<>();
        for (Map<String, String> click : server.events("buzz_word_click")) {
            sources.add(click.get("eventsource"));
        }
        assertTrue(sources.contains("home insurance"));
        assertEquals("search_notif_bar", impression("105").get("eventlocation"));
    }

    @Test
    public void listenerPostsTheBarAgainOnlyForOtherApps() {
        startBar();
        Notification bar = shadowOf(nm).getNotification(SEARCH_BAR_ID);
        // A when of 1 marks the original bar; a repost gets a later time, which is how the test
        // tells the two apart.
        bar.when = 1;
        NotifListenerService listener = Robolectric.buildService(NotifListenerService.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(listener);
        shadow.addActiveNotification(app.getPackageName(), SEARCH_BAR_ID, bar);
        shadow.addActiveNotification("com.example.chat", 7, new Notification.Builder(app, "chat").build());
        // The bar is cancelled so that any bar found afterwards must have been posted by the
        // listener.
        nm.cancelAll();

        // its own bar being posted must not post it again
        listener.onNotificationPosted(active(listener, app.getPackageName()));
        assertNull(shadowOf(nm).getNotification(SEARCH_BAR_ID));

        // A notification from another package makes the listener post the bar again with a newer
        // time.
        listener.onNotificationPosted(active(listener, "com.example.chat"));
        assertNotNull(shadowOf(nm).getNotification(SEARCH_BAR_ID));
        assertTrue(shadowOf(nm).getNotification(SEARCH_BAR_ID).when > 1);

        nm.cancelAll();
        // Removing another app's notification posts the bar again as well.
        listener.onNotificationRemoved(active(listener, "com.example.chat"));
        assertNotNull(shadowOf(nm).getNotification(SEARCH_BAR_ID));

        // a stopped bar service refreshes the bar no more
        barService.destroy();
        nm.cancelAll();
        // Five minutes of looper time pass after the service is destroyed, and no bar may be
        // posted in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(shadowOf(nm).getNotification(SEARCH_BAR_ID));
    }

    /** Starts the bar service as the host does and returns its words once they are shown. */
    private ViewGroup startBar() {
        // The shadow records the start, and its intent is used to build the service controller, so
        // the service sees that same intent; it starts with no flags and start id 1.
        app.startService(new Intent(app, NotifForegroundService.class));
        Intent started = shadowOf(app).getNextStartedService();
        barService = Robolectric.buildService(NotifForegroundService.class, started).create().startCommand(0, 1);
        final List<ViewGroup> words = new ArrayList<>();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification bar = shadowOf(nm).getNotification(SEARCH_BAR_ID);
                if (bar == null) {
                    return false;
                }
                // The expanded RemoteViews are inflated to reach the word container, and the poll
                // repeats until the container has children.
                View view = bar.bigContentView.apply(app, null);
                // The list is a holder the callable can write to; the newest container is kept at
                // index 0 and is the one returned.
                words.add(0, (ViewGroup) view.findViewById(R.id.notification_buzzword_container));
                return words.get(0).getChildCount() > 0;
            }
        });
        return words.get(0);
    }

    /**
     * Finds the listener's active notification from pkg, failing with the package name if there is
     * none.
     */
    private static StatusBarNotification active(NotifListenerService listener, String pkg) {
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getPackageName().equals(pkg)) {
                return sbn;
            }
        }
        throw new AssertionError(pkg);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Returns the impression for this ad id with the notification bar as source, or null while it
     * has not arrived.
     */
    private static Map<String, String> impression(String adId) {
        for (Map<String, String> hit : AdPlatform.impressions()) {
            if (adId.equals(hit.get("adid")) && "search_notif_bar".equals(hit.get("eventsource"))) {
                return hit;
            }
        }
        return null;
    }
}
