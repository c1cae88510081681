/*
 * Starts the lock screen activity on every broadcast this receiver gets, whatever the intent's
 * action.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LockScreenBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = LockScreenBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
            startLockscreenActivity(context);
    }

    private void startLockscreenActivity(Context context) {
        Log.i(TAG, "LockScreen Activated");
        Intent startLockscreenActIntent = new Intent(context, LockScreenActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context such
        // as the application context.
        startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(startLockscreenActIntent);
    }
}
