package com.google.firebase.perf.metrics;

import android.util.Log;

/**
 * Stand-in for Firebase Performance's app start trace (an analytics service): the activity
 * lifecycle times are written to logcat.
 */
public class AppStartTrace {

    private static final String TAG = "AppStartTrace";

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.d(TAG, activity + " onCreate " + System.currentTimeMillis());
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.d(TAG, activity + " onStart " + System.currentTimeMillis());
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.d(TAG, activity + " onResume " + System.currentTimeMillis());
    }
}
