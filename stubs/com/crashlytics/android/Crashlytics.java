package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporter kit (an analytics service): keys are written to
 * logcat.
 */
public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + "=" + value);
    }
}
