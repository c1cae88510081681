package com.veldaren.rocketl.allapps;

/**
 * Controls the search bar over the app list, as handed out by LauncherCallbacks.
 */
public class AllAppsSearchBarController {
}
