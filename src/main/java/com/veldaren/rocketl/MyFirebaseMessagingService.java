/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications. Every message logs a
 * push_received event on the main thread, but only messages with a notification payload post a
 * notification. Tapping it opens the in-app browser at the data "url" value, or this launcher when
 * no url is sent. On API 26 and later the channel named by CHANNEL_ID is created before each post.
 */
package com.veldaren.rocketl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.util.Utils;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Built when the class loads, so LauncherApp.application must already be set; a package p
     * gives "p.Notification.Firebase".
     */
    public static final String CHANNEL_ID = LauncherApp.application.getPackageName() + "." + Notification.class.getSimpleName() + ".Firebase";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // onMessageReceived runs on a worker thread, so the event logging is posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Utils.trackEvent("push_received", getApplicationContext(), remoteMessage.getMessageId(), false);
            }
        });

        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle(),
                    body = remoteMessage.getNotification().getBody(),
                    url = remoteMessage.getData().get("url");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(com.xdev.messenger.plus.R.drawable.ic_stat_notification)
                            .setContentTitle(title != null ? title : getString(com.xdev.messenger.plus.R.string.app_name))
                            .setContentText(body)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setColor(getApplicationContext().getResources().getColor(com.xdev.messenger.plus.R.color.primary));

            Intent resultIntent;
            if(url != null)  {
                resultIntent = new Intent(getApplicationContext(), BrowserActivity.class);
                resultIntent.setData(Uri.parse(url));
            } else {
                resultIntent = new Intent(getApplicationContext(), MainLauncher.class);
            }
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task, clearing any existing
            // one; the from_push extra marks the launch.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.putExtra("from_push", true);

            // Request code 222 is reused for every push; FLAG_UPDATE_CURRENT refreshes the extras
            // of a matching existing PendingIntent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(), 222, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Check for null.
            if (mNotifyMgr != null) {

                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = getNotificationChannel();
                    // Creating a channel whose id already exists does not add a second one, so
                    // this is repeated on every push.
                    mNotifyMgr.createNotificationChannel(channel);
                }

                // Random id of the notification.

                Random random = new Random();
                // A random id makes each push post its own notification instead of replacing the
                // previous one.
                int notificationId = random.nextInt();

                mNotifyMgr.notify(notificationId, mBuilder.build());

            }
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    NotificationChannel getNotificationChannel(){

        CharSequence name = getResources().getString(com.xdev.messenger.plus.R.string.app_name);
        String description = "Receive updates from " + name;
        // High importance allows notifications on this channel to appear as heads-up alerts.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel =
                new NotificationChannel(CHANNEL_ID, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setShowBadge(true);
        mChannel.setDescription(description);

        return mChannel;

    }
}
