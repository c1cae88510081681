/*
 * Entry activity for the settings screen. It adds a SettingsLauncherFragment to the container in
 * its layout and reports its onCreate, onStart and onResume times to Firebase Performance's
 * AppStartTrace.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.xdev.messenger.plus.R;
import com.google.firebase.perf.metrics.AppStartTrace;

public class SettingsLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, as onStart and onResume also do, so each timestamp is
        // taken before the framework's own work for that step.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.settings.SettingsLauncherActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_launcher);
        FragmentManager fragmentManager = getFragmentManager();
        Fragment contentFragment = SettingsLauncherFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Tagged with the fragment's simple class name, so it can be found again with
        // findFragmentByTag.
        fragmentTransaction.add(R.id.settings_main_fragment_container, contentFragment, SettingsLauncherFragment.class.getSimpleName()).commit();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.settings.SettingsLauncherActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.settings.SettingsLauncherActivity");
        super.onStart();
    }
}
