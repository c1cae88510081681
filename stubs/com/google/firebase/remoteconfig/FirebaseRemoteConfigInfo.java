/*
 * Carries only the fetch time and settings, not Firebase's fetch status.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Remote Config's fetch information.
 */
public class FirebaseRemoteConfigInfo {

    private final long fetchTimeMillis;
    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(long fetchTimeMillis, FirebaseRemoteConfigSettings configSettings) {
        this.fetchTimeMillis = fetchTimeMillis;
        this.configSettings = configSettings;
    }

    /** -1 while no fetch has succeeded. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
