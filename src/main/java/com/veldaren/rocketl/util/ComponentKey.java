package com.veldaren.rocketl.util;

/**
 * Identifies an app component in the predicted-apps list of LauncherCallbacks.
 */
public class ComponentKey {
}
