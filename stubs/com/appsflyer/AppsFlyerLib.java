package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK (an analytics service): each event is written to
 * logcat.
 */
public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "event " + eventName + " " + values);
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "tracking started");
    }

    /**
     * These device-id settings are ignored here; the SDK applies them to what it collects.
     */
    public void setCollectIMEI(boolean collect) {
    }

    public void setImeiData(String imei) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setAndroidIdData(String androidId) {
    }
}
