package com.aerisweather.aeris.util;

import android.content.Context;

/** Stand-in for the Aeris weather SDK's icon lookup: maps an icon name to the app's drawable. */
public class FileUtil {

    /**
     * "pcloudy.png" gives R.drawable.ic_weather_pcloudy of the app, or 0 (no image) when the app
     * ships no such drawable.
     */
    public static int getDrawableByName(String name, Context context) {
        if (name == null) {
            return 0;
        }
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        return context.getResources().getIdentifier("ic_weather_" + base, "drawable", context.getPackageName());
    }
}
