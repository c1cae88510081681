package com.veldaren.rocketl;

import android.app.Activity;
import android.os.Bundle;

/**
 * A second HOME activity, enabled only while DefaultLauncher makes the system ask for the default
 * home app; it finishes at once if it is ever started.
 */
public class FakeLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
