package com.appsflyer.adx.custom;

import android.app.Activity;

/**
 * Stand-in for the AppsFlyer ad exchange helper (an ad service): it starts nothing and shows no
 * rating dialog.
 */
public class Util {

    public static void initSDK() {
    }

    public static void rateDialog(Activity activity) {
    }
}
