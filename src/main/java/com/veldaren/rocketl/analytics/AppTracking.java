/*
 * Records an app launch as an analytics event, tagging it with the package name and the category
 * looked up for that package.
 */
package com.veldaren.rocketl.analytics;

import android.content.Context;

import com.veldaren.rocketl.util.AppCategories;
import com.veldaren.rocketl.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppTracking {
    public
    static void trackAppOpening(Context context, String trackFrom, String packageName) {
        String category = AppCategories.getAppCategory(packageName);
        Map<String, String> map = new HashMap<>();
        map.put("app_category", category);
        map.put("app_package", packageName);
        // trackFrom passes through unchanged as the event's source.
        Utils.trackEvent("user_opened_app", context, trackFrom, map, true);
    }
}
