/*
 * Builds and posts a notification that cannot be swiped away, with a search action that takes
 * inline reply text. The reply is sent to SearchNotifActivity through a one-shot PendingIntent,
 * and that activity reads the text under KEY_TEXT_REPLY.
 */
package com.veldaren.rocketl.search;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.xdev.messenger.plus.R;

public class SearchNotification {
    Context context;

    public SearchNotification(Context context) {
        this.context = context;

    }

    public void showNotification() {
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        // The notification is posted only above API level M (N and later) and only while the user
        // has notifications enabled; otherwise nothing is posted.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M  && compat.areNotificationsEnabled()) {
            Notification notif = createNotification();
            compat.notify(122, notif);
        }
    }

    /**
     * SearchNotifActivity.getSearchQuery reads the typed text under this same key, so the two must
     * stay equal.
     */
    static final String KEY_TEXT_REPLY = "notif_action_search";
    Notification createNotification() {
        String text = context.getString(R.string.notif_action_search);
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel(text).build();
        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(R.drawable.ic_search,
                        text, getReplyPendingIntent())
                        .addRemoteInput(remoteInput).build();
        // Ongoing with auto-cancel off keeps the entry in place after a swipe or a tap, and
        // PRIORITY_MAX ranks it high in the shade.
        NotificationCompat.Builder builder= new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_search)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.notif_search_title))
                .setContentText("Search the web without stopping what you're doing")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(action);
        return builder.build();
    }

    private PendingIntent getReplyPendingIntent() {
        Intent intent = new Intent(context, SearchNotifActivity.class);
        // PendingIntent matching compares intent actions, so a timestamp action gives each call a
        // new PendingIntent instead of reusing one made with request code 100.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_ONE_SHOT lets each PendingIntent fire only once, which is why the activity posts
        // the notification again after every search.
        return PendingIntent.getActivity(context, 100, intent,
                PendingIntent.FLAG_ONE_SHOT);
    }
}
