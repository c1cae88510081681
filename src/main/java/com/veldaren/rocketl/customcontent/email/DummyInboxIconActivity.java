package com.veldaren.rocketl.customcontent.email;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Empty activity that only provides a launcher icon for the inbox.
 */
public class DummyInboxIconActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        // Each lifecycle hook stamps the Firebase Performance app-start trace under this
        // activity's name, and does so before super so the time is taken on entry.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onCreate(icicle);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.email.DummyInboxIconActivity");
        super.onStart();
    }
}
