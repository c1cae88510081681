package com.veldaren.rocketl;

import android.preference.PreferenceManager;

/**
 * App-wide launcher state kept in the default preferences: whether the launcher has ever been
 * opened.
 */
public class LauncherAppState {

    private static final String KEY_FIRST_LAUNCH = "key_first_launch";

    private static LauncherAppState instance;

    public static synchronized LauncherAppState getInstance() {
        if (instance == null) {
            instance = new LauncherAppState();
        }
        return instance;
    }

    /**
     * True until setFirstLaunch(false) is stored, across restarts of the app.
     */
    public boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }
}
