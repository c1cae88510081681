/*
 * Records the first-seen install time and sends one-time retention events on days 1, 7 and 30. The
 * timestamp and three sent flags live in the default SharedPreferences and are written with
 * commit, so they are stored before the next step runs. appInstalled must have run before
 * checkForPendingRetentionEvents can send anything. Each event goes out through three analytics
 * channels.
 */
package com.veldaren.rocketl.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.veldaren.rocketl.LauncherApp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RetentionTracking {

    @SuppressLint("ApplySharedPref")
    public static void appInstalled() {
        SharedPreferences prefs = getPrefs();

        // Only the first call stores a time; later calls leave it unchanged.
        if (!prefs.contains("pref_install_timestamp")) {
            prefs.edit().putLong("pref_install_timestamp",System.currentTimeMillis()).commit();
        }
    }

    private static long installTimeInMillis() {
        SharedPreferences prefs = getPrefs();

        // With no stored time, Long.MAX_VALUE makes the difference in
        // checkForPendingRetentionEvents negative, so no event is sent.
        return prefs.getLong("pref_install_timestamp", Long.MAX_VALUE);
    }

    private static final String DAY_1_RET_TRACKED = "pref_day_1_ret_tracked";
    private static boolean isDayOneTracked()  {
        SharedPreferences prefs = getPrefs();

        return prefs.getBoolean(DAY_1_RET_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private static void  setDayOneTracked() {
        SharedPreferences prefs = getPrefs();

        prefs.edit().putBoolean(DAY_1_RET_TRACKED, true).commit();
    }

    private static final String DAY_7_RET_TRACKED = "pref_day_7_ret_tracked";
    private static boolean isDaySevenTracked() {
        SharedPreferences prefs = getPrefs();

        return prefs.getBoolean(DAY_7_RET_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private static void  setDaySevenTracked() {
        SharedPreferences prefs = getPrefs();

        prefs.edit().putBoolean(DAY_7_RET_TRACKED, true).commit();
    }

    private static final String DAY_30_RET_TRACKED = "pref_day_30_ret_tracked";
    private static boolean isDayThirtyTracked() {
        SharedPreferences prefs = getPrefs();

        return prefs.getBoolean(DAY_30_RET_TRACKED, false);
    }

    @SuppressLint("ApplySharedPref")
    private static void  setDayThirtyTracked() {
        SharedPreferences prefs = getPrefs();

        prefs.edit().putBoolean(DAY_30_RET_TRACKED, true).commit();
    }

    /**
     * At most one event per call, and each fires only if this runs on that exact day. The flag is
     * committed before sending, so an event is not resent even if sending fails. Tracked events
     * call this from parallel io threads, hence synchronized: each must see the flag another set.
     */
    public static synchronized void checkForPendingRetentionEvents() {
        long currentTime = System.currentTimeMillis();
        long installTime = installTimeInMillis();

        long diff = currentTime - installTime;

        // The difference is negative when no install time is stored or the clock is behind that
        // time; nothing is sent then.
        if (diff >= 0 ) {
            // TimeUnit.convert truncates toward zero. For example, 36 hours after install gives 1
            // and fires day 1, while 47 hours still counts as day 1.
            long daysSinceInstall = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

            if (daysSinceInstall == 1 && !isDayOneTracked()) {
                setDayOneTracked();
                sendEvent("day_1_retention");
            } else if (daysSinceInstall == 7 && !isDaySevenTracked()) {
                setDaySevenTracked();
                sendEvent("day_7_retention");
            } else if (daysSinceInstall == 30 && !isDayThirtyTracked()) {
                setDayThirtyTracked();
                sendEvent("day_30_retention");
            }
        }
    }

    private static void sendEvent(String eventName) {
        Application application = LauncherApp.application;
        // Only the AppsFlyer call gets the parameter map from Utils; the other two channels
        // receive just the event name.
        Map<String, Object> params = Utils.getEventParamsMap(application);
        AppsFlyerLib.getInstance().trackEvent(application, eventName, params);
        Utils.trackEvent(eventName, application);

        AppEventsLogger logger = AppEventsLogger.newLogger(LauncherApp.application);
        logger.logEvent(eventName);
    }

    private static SharedPreferences getPrefs() {
        // Needs LauncherApp.application to be set first.
        return PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
    }
}
