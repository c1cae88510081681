/*
 * Lists the hooks through which a launcher activity passes its lifecycle, intent, permission,
 * window and binding events to a pluggable extension. The boolean-returning methods report whether
 * a feature is supported or an event was handled. The getters supply data such as predicted apps,
 * a user event dispatcher and an all-apps search bar controller.
 */
package com.veldaren.rocketl;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.veldaren.rocketl.allapps.AllAppsSearchBarController;
import com.veldaren.rocketl.logging.UserEventDispatcher;
import com.veldaren.rocketl.util.ComponentKey;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public interface LauncherCallbacks {

    void preOnCreate();
    void onCreate(Bundle savedInstanceState);
    void preOnResume();
    void onResume();
    void onPause();
    void onStart();
    void onStop();
    void onDestroy();
    void onSaveInstanceState(Bundle outState);
    void onPostCreate(Bundle savedInstanceState);
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    boolean hasSettings();
    /**
     * The boolean result lets the implementation report whether it took the search request.
     */
    boolean startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);
    void bindAllApplications(ArrayList<AppInfo> apps);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    List<ComponentKey> getPredictedApps();
    boolean hasCustomContentToLeft();
    void populateCustomContentContainer();
    void onAttachedToWindow();
    void onDetachedFromWindow();
    void dump(String prefix, FileDescriptor fd, PrintWriter w, String[] args);
    UserEventDispatcher getUserEventDispatcher();
    void onHomeIntent();
    boolean handleBackPressed();
    boolean onPrepareOptionsMenu(Menu menu);
    void onTrimMemory(int level);
    void finishBindingItems(boolean upgradePath);
    /**
     * Marked deprecated, so implementations still compile against it, but new callers get a
     * warning.
     */
    @Deprecated
    void onWorkspaceLockedChanged();
    boolean shouldMoveToDefaultScreenOnHomeIntent();
    void onInteractionBegin();
    void onInteractionEnd();
    boolean shouldShowDiscoveryBounce();
    void onWindowFocusChanged(boolean hasFocus);
    void onLauncherProviderChange();
    /**
     * Takes an untyped Object, so an implementation has to cast it to the callback type it
     * expects.
     */
    void setLauncherSearchCallback(Object callback);
    AllAppsSearchBarController getAllAppsSearchBarController();
}
