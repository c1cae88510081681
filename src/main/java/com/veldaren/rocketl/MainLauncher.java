/*
 * Extends the base Launcher activity with analytics, a Unity player, prompt dialogs, background
 * services and intent-driven actions for the right-swipe custom content pages. onCreate injects
 * dependencies from a component built on the application's component, then sets up attribution
 * tracking and starts the default-launcher, lock screen and notification services. onResume either
 * runs the one-time first-open setup or logs an app open and advances the prompt flow. On first
 * open a loading dialog is shown; it is dismissed when binding finishes, and its completion
 * callback advances the prompt flow instead. Activity results and permission grants are routed to
 * the right-swipe page whose screen id matches.
 */
package com.veldaren.rocketl;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adx.custom.Util;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.email.InboxCustomContentView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.weather.WeatherView;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;
import com.veldaren.rocketl.di.MainLauncherComponent;
import com.veldaren.rocketl.di.MainLauncherComponentFactory;
import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.themes.ThemeLauncherManager;
import com.veldaren.rocketl.themes.packs.IconPackManager;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.RetentionTracking;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.LauncherLoadingDialog;
import com.veldaren.rocketl.walkthrough.PromptFlowController;
import com.veldaren.rocketl.walkthrough.RightSwipeDialog;
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.inject.Inject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers as the listener for the loading dialog, the swipe and walkthrough dialogs and the
 * permission library, so each of those calls back into this activity.
 */
public class MainLauncher extends Launcher implements LauncherLoadingDialog.FirstLaunchProgressListener, RightSwipeDialog.OnSwipeRightListener, WalkthroughDialogFragment.OnWalkthroughListener, EasyPermissions.PermissionCallbacks {
    /**
     * Injected fields are filled by getComponent().inject(this) in onCreate and are null before
     * that call.
     */
    @Inject
    public FirebaseAnalytics mFirebaseAnalytics;
    @Inject
    public UnityPlayer mUnityPlayer;

    @Inject
    public PromptFlowController promptFlowController;
    @Inject
    public AppEventsLogger appEventsLogger;
    @Inject
    public HomeDefaultWorkspace homeDefaultWorkspace;
    /**
     * True from onCreate until the end of the next onResume, so it separates a cold start from a
     * plain resume and gates showFirstLaunchLoadingDialog.
     */
    private boolean isFirstLaunch = false;
    private AdView adView;
    private NotificationPanel notificationPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate so the trace marks the start of activity creation, not
        // the end of the base launcher's setup.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.MainLauncher");
        super.onCreate(savedInstanceState);
        Util.initSDK();
        Util.rateDialog(this);
        // Must follow super.onCreate and precede any use of the injected fields; onResume and
        // onDestroy call promptFlowController without a null check.
        getComponent().inject(this);
        notificationPanel = new NotificationPanel(this);
        initAppFlyer();
        AppEventsLogger.activateApp(this);
        // Set here and cleared at the end of onResume, so only the first resume after creation
        // counts as a start.
        isFirstLaunch = true;
        initAllAppsDrawerAdmob();
        initDefaultService();
        initLockScreen();
        initNotifications();
    }

    MainLauncherComponent getComponent() {
        LauncherApp application = (LauncherApp) LauncherApp.application;
        // Builds a new activity component on every call from the application's shared component;
        // the cast requires the application object to be a LauncherApp.
        return MainLauncherComponentFactory.getInstance().createActivityComponent(application.getAppComponent());
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.MainLauncher");
        super.onStart();
        // Every Unity player call in this class is guarded by a null check.
        if (mUnityPlayer != null)
            mUnityPlayer.start();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.MainLauncher");
        promptFlowController.attachView(this);
        // This local shadows the field: it reads the app-wide first-launch flag from
        // LauncherAppState, while this.isFirstLaunch is the per-creation flag.
        boolean isFirstLaunch = LauncherAppState.getInstance().isFirstLaunch();
        if (!isFirstLaunch) {
            // Example: right after onCreate the field is still true, so the event is "start";
            // coming back from another app finds it false and logs "resume".
            String event = this.isFirstLaunch ? "start" : "resume";
            Utils.trackEvent("app_open", getApplicationContext(), event, false);
            DefaultLauncher.trackDefaultConversions(this);
            // A true return means the system default-launcher dialog was shown this time, so the
            // next prompt is held back.
            if (!DefaultLauncher.showSystemDefaultDialog(this)) {
                promptFlowController.showNext();
            }
            resumeUnity();
        } else {
            // On the very first launch the prompt flow is not advanced here; onFirstLaunchComplete
            // does that when the loading dialog reports completion.
            onFirstOpen();
        }
        this.isFirstLaunch = false;
        if (adView != null) {
            adView.resume();
        }
        WindowAlertManager windowAlertManager = WindowAlertManager.getInstance();
        // initWindowAlert runs only while the manager reports no earlier request; initWindowAlert
        // sets that flag when it asks, and request code 235 in onActivityResult handles the
        // return.
        if(!windowAlertManager.isPermissionRequested()) {
            initWindowAlert();
        }
        super.onResume();
    }

    @Override
    public void onFirstLaunchComplete() {
        // Called by the loading dialog; it takes the place of the showNext call that onResume
        // skips on first launch.
        promptFlowController.showNext();
    }

    @Override
    public void startBinding() {
        super.startBinding();
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        super.bindAllApplications(apps);
        Log.d("Launcher", "Apps Binded");
        trackInstalledApps(apps);
        if (homeDefaultWorkspace != null) {
            // The default home layout is built from the full bound app list, and only when the
            // workspace object reports that it needs updating.
            if (homeDefaultWorkspace.shouldUpdateHomeDefaultWorkspace(this)) {
                homeDefaultWorkspace.layoutDefaultWorkspace(this, apps);
            }
        }
    }

    @Override
    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated, ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        super.bindAppsAdded(newScreens, addNotAnimated, addAnimated, addedApps);
        Log.d("Launcher", "Apps Added");
        // Uses the application's full app list rather than just the added apps, and skips the step
        // when that list is null.
        ArrayList<AppInfo> appInfoList = ((LauncherApp) this.getApplication()).appInfoList;
        if (appInfoList != null) {
            trackInstalledApps(appInfoList);
        }
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        super.bindAppsUpdated(apps);
        Log.d("Launcher", "Apps Updated");
        trackInstalledApps(apps);
    }

    @Override
    public void finishBindingItems() {
        super.finishBindingItems();
        // When binding completes, the loading dialog is removed, the home screen fades in, and the
        // launching intent is replayed so its actions run once the custom content pages exist.
        removeExistingFirstLaunchLoadingDialog();
        animateHomescreenVisibility();
        onNewIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each action string is tested on its own, and an intent with no action or an unknown one
        // changes nothing beyond the base handling.
        if (intent != null) {
            String action = intent.getAction();
            // The optional "event" extra is logged, then the workspace is shown without animation
            // and scrolled to the first inbox page.
            if ("com.xdev.messenger.plus.action.VIEW_INBOX".equals(action)) {
                if (intent.hasExtra("event")) {
                    String event = intent.getStringExtra("event");
                    Utils.trackEvent(event, this);
                }
                showWorkspace(false);
                moveToInboxView();
            }
            if ("com.xdev.messenger.plus.action.DISABLE_NEWS".equals(action)) {
                if (intent.hasExtra("extra_event")) {
                    String event = intent.getStringExtra("extra_event");
                    Utils.trackEvent(event, this);
                }
                try {
                    // Any exception from removing page -304 is printed and ignored, so the
                    // workspace is still shown.
                    mWorkspace.removeCustomContentPage(-304L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showWorkspace(false);
            }
            if ("com.xdev.messenger.plus.action.ENABLE_NEWS".equals(action)) {
                if (intent.hasExtra("extra_event")) {
                    String event = intent.getStringExtra("extra_event");
                    Utils.trackEvent(event, this);
                }
                // The view list is emptied before the container is rebuilt, so views from the old
                // container are not kept next to the new ones.
                rightSwipeContentViews.clear();
                mWorkspace.createCustomContentContainer();
                showWorkspace(false);
            }

            if ("action_set_default_launcher".equals(action)) {
                DefaultLauncher.makePrefered(this);
            }
            if ("com.myhomescreen.custom.action.APPLY_ICON_PACK".equals(action)) {
                // The toast fills the pack's name into the format string and appears only when a
                // pack for that package name was found and applied.
                String pkg = intent.getStringExtra("pkg");
                if (pkg != null) {
                    ThemeLauncherManager themeLauncherManager = ThemeLauncherManager.getInstance();
                    IconPackManager.IconPack pack = themeLauncherManager.applyIconPackIfFound(this, pkg);
                    if (pack != null) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(com.xdev.messenger.plus.R.string.icon_pack_general_confirmation_toast), pack.name), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go first to the notification panel, then to each right-swipe page in list order;
        // the first handler returning true consumes the result and super is not called.
        if (notificationPanel != null && notificationPanel.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        for (int i = 0; i < rightSwipeContentViews.size(); i++) {
            final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        switch(requestCode) {
            // Code 235 is the return from the draw-on-top permission screen; the window alert
            // service starts only if the permission is now granted.
            case 235:
                WindowAlertManager windowAlertManager = WindowAlertManager.getInstance();
                if(windowAlertManager.hasPermissions()) {
                    windowAlertManager.startWindowAlertService(windowAlertServiceConn);
                }
                break;
        }

        // Any result not consumed above, including 235, also reaches the window alert manager and
        // then the base launcher.
        WindowAlertManager.getInstance().onActivityResult(requestCode,resultCode,data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions inspects the grant results and calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Each request code maps to a fixed screen id: 1003 to -301 (inbox account chooser), 124
        // to -302 (weather location), 202 to -306 (SMS inbox); the cast relies on the page with
        // that id being of that type, and only the first match is handled.
        if (requestCode == 1003) {
            for (int i = 0; i < rightSwipeContentViews.size(); i++) {
                final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -301L) {
                    final InboxCustomContentView inboxView = ((InboxCustomContentView) rightSwipeContentView);
                    inboxView.chooseAccount(false);
                    break;
                }
            }
        }
        if (requestCode == 124) {
            for (int i = 0; i < rightSwipeContentViews.size(); i++) {
                final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -302L) {
                    final WeatherView weatherView = (WeatherView) rightSwipeContentView;
                    Utils.trackEvent("location_permission_granted", getApplicationContext());
                    weatherView.fetchLocation();
                    break;
                }
            }
        }

        if (requestCode == 202) {
            for (int i = 0; i < rightSwipeContentViews.size(); i++) {
                final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
                if (rightSwipeContentView.getCustomScreenId() == -306L) {
                    final SMSInboxView smsView = (SMSInboxView) rightSwipeContentView;
                    Utils.trackEvent("sms_permission_granted", getApplicationContext());
                    smsView.invalidate();
                    break;
                }
            }
        }


    }

    /**
     * Denials are ignored; no page is told.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onSwipePromptFollowed() {
        // Scrolls to the last page in the list; with an empty list the index is -1 and nothing
        // happens.
        int index = rightSwipeContentViews.size() - 1;
        if (index >= 0) {
            moveToCustomContentScreen(rightSwipeContentViews.get(index).getCustomScreenId(), true);
        }
    }

    @Override
    public void onWalkthroughDismiss() {
        // Clears the base class's walkthrough reference before the custom content to the left is
        // redrawn.
        showingWalkthrough = null;
        invalidateCustomContentToLeft();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded to Unity as low memory; other levels
        // reach the base class alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (mUnityPlayer != null)
                mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null)
            mUnityPlayer.pause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The prompt flow is detached first so it keeps no reference to this activity after
        // destruction.
        promptFlowController.detachView();
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void animateHomescreenVisibility() {
        // The home view is made visible at alpha 0 and faded to 1 over the platform's short
        // animation time.
        final View view = findViewById(com.xdev.messenger.plus.R.id.launcher);
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate()
                .alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
    }

    /**
     * Shows or hides the notification panel's sliding drawer, doing nothing when the panel is
     * null.
     */
    public void enableNotifPanel(boolean enable) {
        if (notificationPanel != null) {
            if (enable) {
                notificationPanel.slidingDrawer.setVisibility(View.VISIBLE);
            } else {
                notificationPanel.slidingDrawer.setVisibility(View.GONE);
            }
        }
    }

    private void initAllAppsDrawerAdmob() {
    }

    private void initAppFlyer() {
        /* Check API level */
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // From API 23 on, IMEI collection is turned off without reading the device id.
        if(apiLevel >= android.os.Build.VERSION_CODES.M) {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
        } else {
            // get the phone's IMEI
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imeiNumber = tManager.getDeviceId();
            // If the IMEI is null ( the device does not have IMEI ) do no collect it
            if (imeiNumber == null){
                AppsFlyerLib.getInstance().setCollectIMEI(false);
            }else{
                AppsFlyerLib.getInstance().setImeiData(imeiNumber);
            }
        }

        // ANDROID_ID is read once and either handed to AppsFlyer or its collection is turned off.
        String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        // If the Android ID is null, don't collect it
        if (android_id == null){
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
        }else{
            AppsFlyerLib.getInstance().setAndroidIdData(android_id);
        }

        // Tracking starts after the identifier settings above have been applied.
        AppsFlyerLib.getInstance().startTracking(getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }

    private void initDefaultService() {
        Intent defaultServiceIntent = new Intent(this, DefaultLauncherService.class);
        // Runs on every onCreate; startService on a running service delivers the intent again
        // instead of creating a second instance.
        startService(defaultServiceIntent);
    }


    private void initNotifications() {
        // Class names of running services are gathered so NotifForegroundService is started only
        // when it is not listed; on newer Android versions getRunningServices lists only this
        // app's own services, which covers this check.
        Set<String> serviceNames = new HashSet<>();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                serviceNames.add(service.service.getClassName());
            }
            if (!serviceNames.contains(NotifForegroundService.class.getName())) {
                Intent intent = new Intent(this, NotifForegroundService.class);
                startService(intent);
            }
        }
    }

    private void initLockScreen(){
        Set<String> serviceNames = new HashSet<>();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                serviceNames.add(service.service.getClassName());
            }
            // Same running-service check as initNotifications, with one more condition: the
            // service starts only if the lockscreen setting is enabled.
            if (!serviceNames.contains(LockScreenService.class.getName())) {
                SettingsItemPresenter settingsPresenter = new SettingsItemPresenter(this);
                if (settingsPresenter.isLockscreenEnabled()) {
                    Intent intent = new Intent(getApplicationContext(), LockScreenService.class);
                    startService(intent);
                }
            }
        }


    }

    /**
     * Handed to the window alert manager when it starts the service; it only logs connect and
     * disconnect.
     */
    private ServiceConnection windowAlertServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("MainLauncher", "Window Alert Service Connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("MainLauncher", "Window Alert Service Disconnected");
        }
    };

    private void initWindowAlert() {
        WindowAlertManager windowAlertManager = WindowAlertManager.getInstance();

        // Without the permission the user gets a toast, the request is made and the requested flag
        // is set so onResume does not ask again; with it the service starts at once.
        if(!windowAlertManager.hasPermissions()) {
            Toast.makeText(getApplicationContext(),  "Please turn on Draw-on-Top permission for " + getString(com.xdev.messenger.plus.R.string.app_name), Toast.LENGTH_LONG).show();
            windowAlertManager.requestPermission(this);
            windowAlertManager.setPermissionRequested(true);
        }  else {
            windowAlertManager.startWindowAlertService(windowAlertServiceConn);
        }
    }

    private void moveToInboxView() {
        // Stops at the first InboxCustomContentView in the list; does nothing if there is none.
        for (int i = 0; i < rightSwipeContentViews.size(); i++) {
            final RightSwipeContentView rightSwipeContentView = rightSwipeContentViews.get(i);
            if (rightSwipeContentView instanceof InboxCustomContentView) {
                moveToCustomContentScreen(rightSwipeContentView.getCustomScreenId(), true);
                return;
            }
        }
    }

    /**
     * Runs once per install, from onResume while the app-wide first-launch flag is set.
     */
    private void onFirstOpen() {
        removeExistingFirstLaunchLoadingDialog();
        // An old dialog is dismissed first so two do not stack; the new one is added because
        // this.isFirstLaunch is still true here, since onResume clears it only after this method
        // returns.
        showFirstLaunchLoadingDialog();
        // Clearing the app-wide flag now sends every later onResume down the normal path.
        LauncherAppState.getInstance().setFirstLaunch(false);
        Log.d("debug", "NO UUID");
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1: March reads as 2 and becomes 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        // Zero-padded UTC date: year, then month 3 and day 7 print as "0307" after the year.
        String userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);

        UUID uuid = UUID.randomUUID();
        // Removing the four dashes leaves 32 hex characters.
        String strUUID = uuid.toString().replaceAll("-", "");
        Log.d("debug", strUUID);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("key_uuid", strUUID);
        editor.putString("key_userclass", userClass);
        // apply writes in the background, so the values are visible in memory at once but may
        // reach disk later.
        editor.apply();

        Utils.trackEvent("first_open", getApplicationContext());
        RetentionTracking.appInstalled();
    }

    //----------Unity View -------
    private void resumeUnity() {
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
            // The layout flags are cleared before FLAG_FORCE_NOT_FULLSCREEN is set, so the two
            // calls must stay in this order.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    //---------Loading View --------
    private void removeExistingFirstLaunchLoadingDialog() {
        final FragmentManager manager = getFragmentManager();
        Fragment existingDialog = manager.findFragmentByTag(LauncherLoadingDialog.FRAGMENT_TAG);
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the activity's
        // state has been saved.
        if (existingDialog != null && existingDialog instanceof DialogFragment) {
            ((DialogFragment) existingDialog).dismissAllowingStateLoss();
        }
    }

    private void showFirstLaunchLoadingDialog() {
        if (this.isFirstLaunch) {
            final FragmentManager manager = getFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();
            // Commits with state loss allowed for the same reason; the tag is how
            // removeExistingFirstLaunchLoadingDialog finds this dialog.
            transaction.add(new LauncherLoadingDialog(), LauncherLoadingDialog.FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    private void trackInstalledApps(ArrayList<AppInfo> apps) {
    }
}
