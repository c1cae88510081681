/*
 * Search feed item holding a list of apps, stored by reference without copying.
 */
package com.veldaren.rocketl.search.adapter;

import com.veldaren.rocketl.AppInfo;

import java.util.ArrayList;

public class FeedApps implements SearchItem {
    public ArrayList<AppInfo> mApps;

    public FeedApps(ArrayList<AppInfo> apps) {
        mApps = apps;
    }
}
