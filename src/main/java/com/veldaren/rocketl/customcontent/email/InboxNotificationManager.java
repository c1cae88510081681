/*
 * Builds and posts one system notification that announces newly fetched mails for one account. On
 * API 26 and later, the constructor registers a high-importance channel first. Every notification
 * is built against that same channel id, so the id here and the one in getNotificationChannel must
 * stay equal. One mail shows its sender and snippet as the text; several show up to four preview
 * lines plus an overflow count. Every post uses the same notification id, so a newer notification
 * replaces the one still on screen.
 */
package com.veldaren.rocketl.customcontent.email;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.LauncherApp;
import com.xdev.messenger.plus.R;

import java.util.List;
import java.util.Random;

public class InboxNotificationManager {

    /**
     * Assigned only on API 26 and later; it stays null on older devices.
     */
    private NotificationChannel emailChannel;
    private Random random = new Random();
    private NotificationManager notificationManager;
    private String notifChannelId;

    public InboxNotificationManager() {

        notificationManager =
                (NotificationManager) LauncherApp.application.getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);

        // The simple name of the Notification class is "Notification", so the id is the package
        // name followed by ".Notification". On devices below API 26, NotificationCompat ignores
        // the channel id.
        notifChannelId = LauncherApp.application.getPackageName() + "." + android.app.Notification.class.getSimpleName();

        // Notification channels do not exist below API 26, so creating one is guarded by the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailChannel = getNotificationChannel();
            notificationManager.createNotificationChannel(emailChannel);
        }

    }

    /**
     * Create a notification to inform the user that new messages have arrived.
     **/
    void notifyNewMessages(GoogleAccountCredential credential, List<Mail> responses) {

        // Callers pass a non-empty list. An empty list would fall into the multi-message branch
        // and announce "0 New Messages".
        Notification notification;

        // Create a notification for the new messages
        if (responses.size() == 1) { //New email
            Mail m = responses.get(0);
            // For example, this gives "1 New Message (account name)", using the account currently
            // selected on the shared credential.
            String notificationHeading = responses.size() + " New Message" + " (" + credential.getSelectedAccountName() + ")";
            NotificationCompat.InboxStyle inboxStyle =
                    new android.support.v4.app.NotificationCompat.InboxStyle(
                            new NotificationCompat.Builder(LauncherApp.application.getApplicationContext(), notifChannelId)
                                    .setTicker(notificationHeading)
                                    .setSmallIcon(R.drawable.ic_stat_email_notification)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(notificationHeading)
                                    .setContentText(m.from + ": " + m.snippet)
                                    .setNumber(responses.size())
                                    .setContentIntent(InboxCustomContentView.getPendingIntent()))
                            .setBigContentTitle("New Message");

            // The expanded view repeats the same sender and snippet line as the collapsed text.
            inboxStyle.addLine(m.from + ": " + m.snippet);
            notification = inboxStyle.build();

        } else { // New emails
            String notificationHeading = responses.size() + " New Messages" + " (" + credential.getSelectedAccountName() + ")";
            NotificationCompat.InboxStyle inboxStyle =
                    new android.support.v4.app.NotificationCompat.InboxStyle(
                            new NotificationCompat.Builder(LauncherApp.application.getApplicationContext(), notifChannelId)
                                    .setTicker(notificationHeading)
                                    .setSmallIcon(R.drawable.ic_stat_email_notification)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(notificationHeading)
                                    .setContentText(credential.getSelectedAccountName())
                                    .setNumber(responses.size())
                                    .setContentIntent(InboxCustomContentView.getPendingIntent()))
                            .setBigContentTitle("Your Messages:");

            // Index 4 stops the loop, so at most items 0 to 3 become preview lines.
            for (int i = 0; i < responses.size(); i++) {
                if (i == 4) {
                    break;
                }
                Mail m = responses.get(i);
                inboxStyle.addLine(m.from + ": " + m.snippet);
            }

            // Worked example: 6 mails give 4 lines and the summary "+2 More". 3 mails give -1, so
            // no summary is set.
            int moreItems = responses.size() - 4;
            if (moreItems > 0) {
                inboxStyle.setSummaryText("+" + moreItems + " More");
            }
            notification = inboxStyle.build();
        }

        // These defaults take effect on devices below API 26; from API 26 the channel's own light,
        // vibration and sound settings apply. Auto-cancel removes the notification when the user
        // taps it.
        notification.defaults |= android.app.Notification.DEFAULT_LIGHTS;
        notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= android.app.Notification.DEFAULT_SOUND;

        if (notificationManager != null) {
            // A fixed id means each new batch replaces the previous notification rather than
            // stacking a second one.
            notificationManager.notify(245, notification);
        }
    }

    /**
     * Only valid on API 26 and later; the constructor calls it behind the version check. The id
     * must match notifChannelId, or notifications would target a channel that was never created.
     * IMPORTANCE_HIGH lets the system show the notification as a heads-up alert.
     */
    @TargetApi(Build.VERSION_CODES.O)
    NotificationChannel getNotificationChannel(){

        final String notificationChannelId = LauncherApp.application.getPackageName() + "." + android.app.Notification.class.getSimpleName();
        final CharSequence channelName = "Email Inbox Notification";
        final String channelDescription = "Receive Alerts when you receive new Emails";
        final int channelImportance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel;
        mChannel = new NotificationChannel(notificationChannelId, channelName, channelImportance);
        mChannel.setDescription(channelDescription);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setShowBadge(true);
        mChannel.setDescription("Email Inbox");

        return mChannel;
    }

}
