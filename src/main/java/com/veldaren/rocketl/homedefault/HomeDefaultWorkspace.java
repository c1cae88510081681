package com.veldaren.rocketl.homedefault;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.allapps.LinearAppAdapter;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;

/**
 * Lays out the home page's default content, the bound apps in a grid, once per launcher.
 */
public class HomeDefaultWorkspace {

    private boolean laidOut;

    public boolean shouldUpdateHomeDefaultWorkspace(MainLauncher launcher) {
        return !laidOut;
    }

    /**
     * The adapter keeps the given list itself, so the launcher's later changes to that list show
     * on the home page.
     */
    public void layoutDefaultWorkspace(MainLauncher launcher, ArrayList<AppInfo> apps) {
        RecyclerView appsView = (RecyclerView) launcher.findViewById(R.id.home_apps);
        appsView.setLayoutManager(new GridLayoutManager(launcher, launcher.getResources().getInteger(R.integer.home_apps_columns)));
        appsView.setAdapter(new LinearAppAdapter(launcher, apps));
        laidOut = true;
    }
}
