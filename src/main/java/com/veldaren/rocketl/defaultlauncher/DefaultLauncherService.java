/*
 * Runs a background service that keeps checking whether this app is the default launcher and posts
 * an ongoing notification that asks the user to make it so. On each start it reads a remote config
 * flag. When the flag is on, a Timer runs DefaultTimerTask after 5 seconds and then every 30
 * seconds. The task compares each result with lastDefaultStatus, so it posts the notification on
 * the first "not default" result or on a change from default, and cancels it on a change back.
 * Each start also registers a HomeWatcher, and onDestroy cancels the timer and unregisters that
 * watcher.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.xdev.messenger.plus.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DefaultLauncherService extends Service {

    public static final String TAG = DefaultLauncherService.class.getSimpleName();
    /**
     * Built from LauncherApp.application when this class is first initialised, so that static
     * field must already be set by then.
     */
    public static final String CHANNEL_ID = LauncherApp.application.getPackageName() + "." + Notification.class.getSimpleName() + ".Default";
    /**
     * 30,000 ms between checks. DELAY is the 5,000 ms wait before the first check.
     */
    public static final long DURATION = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    public static final long DELAY = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    Timer timer = null;
    TimerTask defaultTask = null;
    /**
     * Null means no check has recorded a state yet. The task treats null like a previous true and
     * pushes the notification.
     */
    Boolean lastDefaultStatus = null;
    HomeWatcher homeWatcher;

    public DefaultLauncherService() {
        // Only built here, with the service as its context. Receiving starts in onStartCommand.
        homeWatcher = new HomeWatcher(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startChecking cancels any timer from an earlier start, so repeated starts leave only one
        // check running.
        if(isServiceEnabled()) {
            startChecking();
        }
        homeWatcher.startWatch();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates Firebase and the remote config instance lazily on the shared LauncherApp field. Any
     * exception, such as the application not being a LauncherApp, yields false. A key with no
     * value also reads as false in Remote Config.
     */
    private boolean isServiceEnabled() {
        boolean isEnabled = false;
        try {
            LauncherApp launcherApp = (LauncherApp) getApplication();
            if(launcherApp.mFirebaseRemoteConfig == null) {
                FirebaseApp.initializeApp(launcherApp);
                launcherApp.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            }

            isEnabled = launcherApp.mFirebaseRemoteConfig.getBoolean(
                    "default_launcher_service_enabled");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the check and the home-key watch that onStartCommand started.
     */
    @Override
    public void onDestroy() {
        // timer and defaultTask are always assigned together in startChecking, so a non-null timer
        // means the task is set too.
        if (timer != null) {
            timer.cancel();
            defaultTask.cancel();
        }
        homeWatcher.stopWatch();
        super.onDestroy();
    }

    void startChecking() {

        // Without this cancel, each start would leave another timer thread posting and hiding the
        // same notification.
        if (timer != null) { //Kill the existing one.
            timer.cancel(); // Terminate the timer thread
            defaultTask.cancel();
        }

        timer = new Timer();
        defaultTask = new DefaultTimerTask();

        // Fixed-delay scheduling on the Timer's own thread, so the task and the notification calls
        // it makes run off the main thread.
        timer.schedule(defaultTask, DELAY , DURATION);

    }

    void pushNotification() {

        String title = getString(R.string.default_notification_title);
        String appName = getString(R.string.app_name);
        String text = String.format(getString(R.string.default_notification_text), appName);
        // For example, an app name of X gives the label "Make X Default".
        String button = String.format("Make %s Default", appName);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setColor(getApplicationContext().getResources().getColor(R.color.primary));

        Intent contentIntent = new Intent(getApplicationContext(), MainLauncher.class);
        contentIntent.setAction("action_set_default_launcher");
        // NEW_TASK is needed because the activity starts from a service context. CLEAR_TASK
        // replaces any existing task of that activity.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 228 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes. The
        // content tap and the custom button both fire it.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 228, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        mBuilder.setContentIntent(pendingIntent);

        RemoteViews bigContentView = new RemoteViews(getPackageName(),
                R.layout.notification_default_button);
        bigContentView.setTextViewText(R.id.textView_notification_default_btn, button);
        bigContentView.setTextViewText(R.id.notification_default_body_tv, text);
        bigContentView.setOnClickPendingIntent(R.id.textView_notification_default_btn, pendingIntent);

        mBuilder.setCustomBigContentView(bigContentView);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.

        if (mNotifyMgr != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from Android O. Creating a channel that already exists
                // does not reset its importance.
                mNotifyMgr.createNotificationChannel(getNotificationChannel());
            }

            // Id 223 is the one hideNotification cancels. Posting again replaces the earlier
            // notification rather than adding a second one.
            mNotifyMgr.notify(223, configNotificationFlags(mBuilder.build()));
        }
    }

    void hideNotification() {

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(223);
        }
    }

    private Notification configNotificationFlags(Notification notification) {
        // ONGOING and NO_CLEAR keep the user from swiping the notification away. ONLY_ALERT_ONCE
        // stops a re-post under the same id from sounding again.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.O)
    NotificationChannel getNotificationChannel() {
        // Create a NotificationChannel
        CharSequence name = getResources().getString(R.string.app_name);
        String description = "Receive updates from " + name;
        // High importance lets the notification appear as a heads-up alert.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setShowBadge(true);
        mChannel.setDescription(description);

        return mChannel;
    }

    class DefaultTimerTask extends TimerTask {

        @Override
        public void run() {
            // Remote config can switch the check off while it runs. The timer then stops itself
            // and takes its notification away until the next start, whose first check posts it
            // again.
            if(!isServiceEnabled()) {
                timer.cancel();
                defaultTask.cancel();
                hideNotification();
                lastDefaultStatus = null;
            } else {
                // Trace: not default, unaccepted launcher, last null, so push and last=false. The
                // next check finds the same, so nothing happens. The user then sets the app as
                // default, so hide and last=true.
                boolean isDefaultLauncher = DefaultLauncher.isDefaultLauncher(getApplication());
                if (!isDefaultLauncher) {
                    String packageName = DefaultLauncher.getDefaultLauncherPackageName(getApplication());
                    // An accepted launcher leaves the last status untouched
                    if(DefaultLauncher.isAcceptedDefaultLauncher(packageName)) {
                        return;
                    }
                    if (lastDefaultStatus == null || lastDefaultStatus) {
                        pushNotification();
                    }
                } else if(lastDefaultStatus != null && !lastDefaultStatus) {
                    // The notification is hidden only when the previous recorded check found "not
                    // default".
                    hideNotification();
                }
                lastDefaultStatus = isDefaultLauncher;
            }
        }
    }
}
