/*
 * Watches every notification posted or removed on the device and re-posts this app's own
 * notification with the current time, so it sorts as the newest. Changes from the listed packages,
 * or from any package whose name contains "android", are ignored. Both callbacks funnel into one
 * method, which relies on the NotificationManager that onCreate sets.
 */
package com.veldaren.rocketl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotifListenerService extends NotificationListenerService {
    private static final String TAG = NotifListenerService.class.getSimpleName();
    /**
     * Same id NotifForegroundService posts the search bar under, so notify replaces that
     * notification instead of adding another.
     */
    private static final Integer SEARCH_BAR_ID = 8675309;
    /**
     * A change from any of these packages never triggers a re-post.
     */
    public static final String[] EXCLUDED_PKG = new String[] {"com.xdev.messenger.plus", "com.myhomescreen.email", "com.myhomescreen.social", "com.myhomescreen.weather"};
    Context context;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        if ("com.google.android.gm".equals(packageName)) {
        }

        setLauncherNotifToMostRecent(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        setLauncherNotifToMostRecent(sbn);

    }

    // Re-posts this app's notification with a fresh timestamp so it stays on top
    private void setLauncherNotifToMostRecent(StatusBarNotification changedNotification) {
        try {
            for (String pk : EXCLUDED_PKG) {
                if (pk.equals(changedNotification.getPackageName())) {
                    return;
                }
            }
            // This is a substring test, so packages such as com.android.systemui or
            // com.google.android.gm are skipped too.
            if (!changedNotification.getPackageName().contains("android")) {
                for (StatusBarNotification sbn : getActiveNotifications()) {
                    if (sbn.getPackageName().equals(getPackageName())) {
                        Notification n = sbn.getNotification();
                        // Only the timestamp changes; the rest of the notification is reused as it
                        // is, and only the first of this app's notifications found is re-posted.
                        n.when = System.currentTimeMillis();
                        notificationManager.notify(SEARCH_BAR_ID, n);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
