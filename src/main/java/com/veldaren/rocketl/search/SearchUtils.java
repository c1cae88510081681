/*
 * Builds a search URL from the preferred engine prefix, the URL-encoded query, the event
 * parameters and a "&type=" value made from the source tag; the query "a b" becomes "a+b".
 */
package com.veldaren.rocketl.search;

import android.content.Context;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;

import java.net.URLEncoder;

public class SearchUtils {
    public static String getSearchUrl(Context context, String query, String src) {
        return String.format("%s%s%s&type=%s", PreferenceManager.getInstance(LauncherApp.application).getSearchEngine(), URLEncoder.encode(query), Utils.getEventParams(context, true), Utils.getTypeParam(context, src));
    }
}
