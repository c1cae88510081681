/*
 * Finds out whether the home intent resolves to one fixed package, decides when to ask the user to
 * change the default home app, opens the system home picker, and logs related analytics events.
 * getDefaultResolveInfo resolves the home intent through PackageManager, and isDefaultLauncher,
 * getDefaultLauncherPackageName, willShowChooser and makePrefered all build on it. Persistent
 * state lives in the default SharedPreferences: the last known default flag, a one-time conversion
 * flag and a home-press counter. defaultChecked is held only in memory and resets when the process
 * restarts. The home-press methods read LauncherApp.application, so that must be set before they
 * run.
 */
package com.veldaren.rocketl.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.veldaren.rocketl.FakeLauncherActivity;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.defaultlauncher.DefaultWindowView;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

public class DefaultLauncher {

    /**
     * Set on the first shouldPromptDefaultDialog call and never cleared, so the check and its
     * "default_check" event happen at most once per process.
     */
    private static boolean defaultChecked = false;

    /**
     * Returns true only on the first call in a process, and only when this app is not the default
     * and the activity was not started with the set-default action. Every later call returns false
     * without checking anything.
     */
    public static boolean shouldPromptDefaultDialog(Activity activity) {
        boolean shouldPrompt = false;

        if (!defaultChecked) {
            defaultChecked = true;

            Log.d(MainLauncher.class.getSimpleName(), "Check if app is Default");

            Utils.trackEvent("default_check", activity.getApplicationContext(), true);

            shouldPrompt = true;

            if (isDefaultLauncher(activity.getApplication())) {
                // Already the default launcher, so there is nothing to prompt for.
                shouldPrompt = false;
            } else {
                String action = null;
                Intent intent = activity.getIntent();
                if (intent != null) {
                    action = intent.getAction();
                }

                // An intent with this action is handled by showSystemDefaultDialog, which opens
                // the system picker itself, so no separate prompt is asked for.
                if ("action_set_default_launcher".equals(action)) {
                    shouldPrompt = false;
                }
            }
        }

        return shouldPrompt;
    }

    /**
     * Returns true only when the app is not the default and the activity's intent carries
     * "action_set_default_launcher". In that case it logs the click and starts the picker flow;
     * otherwise it does nothing and returns false.
     */
    public static boolean showSystemDefaultDialog(Activity activity) {
        if (!isDefaultLauncher(activity.getApplication())) {
            String action = null;
            Intent intent = activity.getIntent();
            if (intent != null) {
                action = intent.getAction();
            }

            if ("action_set_default_launcher".equals(action)) {
                Utils.trackEvent("set_default_notification_clicked", activity.getApplicationContext());
                makePrefered(activity);
                return true;
            }
        }

        return false;
    }

    /**
     * Logs "launcher_set_default" to the three analytics loggers once per install, guarded by the
     * stored conversion flag, and returns true only on that call. Later calls made while still
     * default only set the "default_launcher" user property. When the app is not default, it does
     * nothing and returns false.
     */
    public static boolean trackDefaultConversions(MainLauncher launcher) {
        if (isDefaultLauncher(launcher.getApplication())) {
            if (!conversionTracked(launcher.getApplicationContext())) {
                launcher.mFirebaseAnalytics.logEvent("launcher_set_default", new Bundle());
                launcher.appEventsLogger.logEvent("launcher_set_default");
                AppsFlyerLib.getInstance().trackEvent(launcher.getApplicationContext(), "launcher_set_default", null);

                setConversionTracked(launcher.getApplicationContext());
                return true;
            } else {
                launcher.mFirebaseAnalytics.setUserProperty("default_launcher", String.valueOf(true));
            }
        }

        return false;
    }

    /**
     * Resolves the home intent with MATCH_DEFAULT_ONLY and compares the chosen activity's package
     * with one fixed package name. A null result or any exception gives false.
     */
    public static boolean isDefaultLauncher(Application app){
        try {
            ResolveInfo resolveInfo = getDefaultResolveInfo(app);
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d(Utils.class.getSimpleName(), "Default is package: " + packageName);

                return "com.xdev.messenger.plus".equals(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * Returns the package of whatever activity the home intent resolves to, or null when the
     * result is null or an exception is thrown.
     */
    public static String getDefaultLauncherPackageName(Application application) {
        try {
            ResolveInfo resolveInfo = getDefaultResolveInfo(application);
            if (resolveInfo != null)
                return resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Compares the current default state with the last stored one.
    public static boolean hasDefaultChanged(Application app){
        // This only reads the stored flag, so setCurrentDefault must be called afterwards or the
        // same change keeps being reported. Nothing stored reads as false, so a first call made
        // while the app is default returns true.
        boolean isDefault = isDefaultLauncher(app);

        if (getCurrentDefault(app) != isDefault)    {
            return true;
        }

        return false;
    }
    public static String getLastDefaultAttemptSource(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "not_found" when nothing is stored under this key.
        return prefs.getString("last_default_attempt_src", "not_found");
    }

    /**
     * RuntimeException is unchecked, so callers are not forced to catch it. isDefaultLauncher,
     * getDefaultLauncherPackageName and makePrefered catch it; willShowChooser does not.
     */
    static ResolveInfo getDefaultResolveInfo(Application app) throws RuntimeException{
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        return app.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * When no default home app has been chosen, the resolver returns the system chooser, whose
     * package is "android". Either that result or a null one means that firing the home intent
     * would show a chooser.
     */
    public static boolean willShowChooser(Application app){
        ResolveInfo info = getDefaultResolveInfo(app);
        if (info == null
                || (info.activityInfo != null && "android".equals(info.activityInfo.packageName))        ){
            return true;
        }
        return false;
    }

    /**
     * If the home intent resolves to some activity, it goes through setDefLauncher; if it resolves
     * to none, it fires the home intent directly. Exceptions are printed and swallowed.
     */
    public static void makePrefered(Activity activity){
        try {
            ResolveInfo resolveInfo = getDefaultResolveInfo(activity.getApplication());

            if (resolveInfo != null) {
                showClearDefaultsDialog(activity);
            } else {
                openDefault(activity);
            }
        }    catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCurrentDefault(Context context, boolean isDefault){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background. getCurrentDefault reads the same key and falls back to
        // false.
        prefs.edit().putBoolean("default_launcher", isDefault).apply();
    }

    public static boolean getCurrentDefault(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("default_launcher", false);
    }

    private static void showClearDefaultsDialog(Activity activity)  {
        setDefLauncher(activity);
    }

    /**
     * FakeLauncherActivity is enabled only around the home intent, so the intent is resolved while
     * there is an extra home candidate, and it is disabled again right after. DONT_KILL_APP keeps
     * the running process alive through both changes.
     */
    private static void setDefLauncher(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        ComponentName componentName = new ComponentName(activity, FakeLauncherActivity.class);

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        openDefault(activity);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private static void openDefault(Activity activity) {
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK lets the home intent start its target in a task of its own.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(selector);
    }


    private static final String DEFAULT_CONVERSION_TRACKED = "default_conversion_tracked";
    public static boolean conversionTracked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(DEFAULT_CONVERSION_TRACKED, false);
    }
    public static void setConversionTracked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(DEFAULT_CONVERSION_TRACKED, true).apply();
    }



    private static final String DEFAULT_HOME_PREF = "default_home_presses";
    public static void homePressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        // The count persists across restarts and is only reset by clearHomePresses.
        int presses = prefs.getInt(DEFAULT_HOME_PREF, 0) + 1;
        prefs.edit().putInt(DEFAULT_HOME_PREF, presses).apply();
    }

    /**
     * True whenever the stored count is a multiple of five, zero included: 0 and 5 give true, and
     * 3 gives false. So right after clearHomePresses it returns true.
     */
    public static boolean showDefaultRetargeting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        int presses = prefs.getInt(DEFAULT_HOME_PREF, 0);

        return presses % 5 == 0;
    }

    public static void clearHomePresses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        prefs.edit().putInt(DEFAULT_HOME_PREF, 0).apply();
    }

    public static void showDefaultSteps(Context context) {
        final Context finalContext = context;
        final WindowAlertManager manager = WindowAlertManager.getInstance();

        // The alert is built inside a WindowAlertManager transaction. onError is left empty, so
        // any failure there is silently dropped.
        manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
            @Override
            public void onReady() {
                WindowAlert defaultView = manager.getAlert("default_window_view_overlay");
                // An alert already registered under "default_window_view_overlay" is reused, so
                // repeated calls add at most one overlay.
                if (defaultView == null) {

                    defaultView = new WindowAlert.Builder(finalContext, "default_window_view_overlay")
                            .setDismissable(true)
                            .setDraggable(true)
                            .setOptional(false)
                            .setDismissable(false)
                            .setDraggable(false)
                            .setDuration(5000)
                            .setPosition(0, 0)
                            .setView(new DefaultWindowView(finalContext))
                            .build();

                    manager.addAlert(defaultView);
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * Accepts any package that starts with one of the two prefixes; null gives false. For example,
     * "com.veldaren.x" is accepted, but "com.veldarenx" is not, because each prefix includes the
     * trailing dot.
     */
    public static boolean isAcceptedDefaultLauncher(String defaultPackageName) {
        if (defaultPackageName != null) {
            if (defaultPackageName.startsWith("com.myhomescreen.") || defaultPackageName.startsWith("com.veldaren.")) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
}
