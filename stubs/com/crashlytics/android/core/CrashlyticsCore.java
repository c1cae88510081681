package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the Crashlytics core kit: the user identifier is written to logcat.
 */
public class CrashlyticsCore {

    public void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "user " + identifier);
    }
}
