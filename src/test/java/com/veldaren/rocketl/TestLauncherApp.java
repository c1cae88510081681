package com.veldaren.rocketl;

import standin.StandInServer;

/**
 * LauncherApp as tests and the start run it (Robolectric takes this "Test" class in the
 * application's place): the stand-in server is started and server_url set before LauncherApp's
 * own onCreate makes its first requests.
 */
public class TestLauncherApp extends LauncherApp {

    @Override
    public void onCreate() {
        StandInServer.startFor(this);
        super.onCreate();
    }
}
