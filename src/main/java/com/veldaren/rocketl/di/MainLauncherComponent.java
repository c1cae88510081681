package com.veldaren.rocketl.di;

import com.veldaren.rocketl.MainLauncher;

/**
 * Entry point that fills MainLauncher's injected fields.
 */
public interface MainLauncherComponent {
    void inject(MainLauncher mainLauncher);
}
