package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK core (used here for ad attribution and app events, an ad service):
 * it keeps the application context and reports itself initialised.
 */
public class FacebookSdk {

    private static Context applicationContext;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized void sdkInitialize(Context context) {
        sdkInitialize(context, null);
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
