/*
 * Tests the inline-reply search notification from posting through to the browser a reply opens.
 * setUp starts the StandInServer for the application and keeps the NotificationManager, whose
 * shadow is read for notifications posted under fixed ids. The reply helper rebuilds what the
 * notification shade sends: the action's saved intent with the typed RemoteInput results attached,
 * handed to SearchNotifActivity. One test goes from a cold launcher start through
 * NotifForegroundService; the other posts the notification directly and registers a browser
 * activity first.
 */
package com.veldaren.rocketl.search;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.NotifForegroundService;
import com.veldaren.rocketl.browser.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inline-reply search notification: posting it, replying, and the browser the reply opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchNotificationTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.startFor(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aColdStartShowsItBesideTheBarAndAReplyIsSearchedInTheAppBrowser() {
        // the launcher starts the bar's service, which the host then runs
        Robolectric.buildActivity(MainLauncher.class).setup();
        Intent service;
        // The launcher may start other services first; the loop skips them until
        // NotifForegroundService comes up.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!NotifForegroundService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric only records a started service, so the test creates and starts it itself
        // from the recorded intent.
        Robolectric.buildService(NotifForegroundService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(manager).getNotification(8675309));
        Notification posted = shadowOf(manager).getNotification(122);
        // The search notification is posted ongoing, and its first action takes free-text input
        // under KEY_TEXT_REPLY.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Notification.Action action = posted.actions[0];
        assertEquals(SearchNotification.KEY_TEXT_REPLY, action.getRemoteInputs()[0].getResultKey());

        SearchNotifActivity activity = reply(action, "ferry schedule");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("notification_search", browser.getStringExtra("source"));
        assertTrue(browser.getDataString().contains("ferry+schedule"));
        // Both the source extra and the opened URL carry notification_search.
        assertTrue(browser.getDataString().contains("notification_search"));
        assertTrue(activity.isFinishing());
        // The first broadcast closes system dialogs, which collapses the shade after replying.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the reply the notification under the same id is a new object, so it was posted
        // again.
        assertNotSame(posted, shadowOf(manager).getNotification(122));
    }

    @Test
    public void aReplyOpensANamedBrowserWhenOneIsInstalled() {
        // Registers an activity under a named package that handles https VIEW intents; with it
        // present, a reply opens that package instead of BrowserActivity.
        ComponentName comet = new ComponentName("com.studiomobi.cometbrowser", "com.studiomobi.cometbrowser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(comet);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(comet, filter);

        // Posts the notification directly, without the foreground service.
        new SearchNotification(app).showNotification();
        SearchNotifActivity activity = reply(shadowOf(manager).getNotification(122).actions[0], "bike routes");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.studiomobi.cometbrowser", opened.getPackage());
    }

    /** Types {@code text} into the action's reply field and sends it, as the shade does. */
    private SearchNotifActivity reply(Notification.Action action, String text) {
        // Copies the saved intent so the reply results added below do not change the intent the
        // PendingIntent holds.
        Intent intent = new Intent(shadowOf(action.actionIntent).getSavedIntent());
        Bundle results = new Bundle();
        results.putCharSequence(SearchNotification.KEY_TEXT_REPLY, text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        return Robolectric.buildActivity(SearchNotifActivity.class, intent).setup().get();
    }
}
