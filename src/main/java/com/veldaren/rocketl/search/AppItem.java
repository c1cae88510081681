/*
 * Holds one app result for search: label, package, icon, launch intent and a sponsored flag that
 * defaults to false.
 */
package com.veldaren.rocketl.search;

import android.content.Intent;
import android.graphics.Bitmap;

import com.veldaren.rocketl.search.adapter.SearchItem;

public class AppItem implements SearchItem {

    public String appName;
    public String packageName;
    public Bitmap icon;
    public Intent intent;
    public boolean sponsored = false;
}
