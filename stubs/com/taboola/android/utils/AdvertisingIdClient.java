package com.taboola.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Stand-in for Taboola's advertising id cache: the id is made once for this install and kept in
 * preferences; until then the cache answers "null", as the real one does before its first update.
 */
public class AdvertisingIdClient {

    private static final String KEY = "taboola_advertising_id";

    public static String getCachedAdvertisingId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "null");
    }

    public static void updateCachedAdvertisingIdAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(KEY, UUID.randomUUID().toString()).apply();
            }
        }, "AdvertisingIdClient").start();
    }
}
