package com.veldaren.rocketl.logging;

/**
 * Receives the launcher's user events, as handed out by LauncherCallbacks.
 */
public class UserEventDispatcher {
}
