/*
 * Delivers Firebase messaging intents directly to MyFirebaseMessagingService, then checks the
 * notifications it posts and the push_received events the server records. deliver builds a fresh
 * service for each message, so the two pushes are handled by separate instances. Because the
 * events arrive later, the test polls for them before comparing their ids as a set.
 */
package com.veldaren.rocketl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldaren.rocketl.browser.BrowserActivity;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static com.veldaren.rocketl.FeedWaits.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message delivered by the host to MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushPostsANotificationOpeningItsUrlOrTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the events makes the push_received count start at zero.
        final StandInServer server = StandInServer.startFor(app);
        server.clearEvents();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push with a title and a url shows that title and the fixed body text, and its tap
        // opens the url in the in-app browser.
        deliver("m-1", "Big news", "https://news.example/story");
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Big news", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read all about it", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://news.example/story", open.getDataString());

        // The second push has neither title nor url; the loop picks the notification titled with
        // app_name and expects its tap to open MainLauncher.
        deliver("m-2", null, null);
        posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        // without a title the app's name shows; without a url the launcher opens
        Notification plain = null;
        for (Notification n : posted) {
            if (app.getString(R.string.app_name).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                plain = n;
            }
        }
        assertEquals(MainLauncher.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

        // The test polls until both pushes are recorded; each event carries its message id as the
        // event source, and comparing a set makes the order irrelevant.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.events("push_received").size() == 2;
            }
        });
        Set<String> ids = new HashSet<>();
        for (Map<String, String> event : server.events("push_received")) {
            ids.add(event.get("eventsource"));
        }
        assertEquals(new HashSet<>(Arrays.asList("m-1", "m-2")), ids);
    }

    private static void deliver(String id, String title, String url) {
        // The action and the extra keys follow the Firebase message intent: message id,
        // notification title and body; a null title is still put as a null extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("google.message_id", id);
        push.putExtra("gcm.notification.title", title);
        push.putExtra("gcm.notification.body", "Read all about it");
        // The url extra is added only when a url is given, so the no-url push has no url key at
        // all.
        if (url != null) {
            push.putExtra("url", url);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }
}
