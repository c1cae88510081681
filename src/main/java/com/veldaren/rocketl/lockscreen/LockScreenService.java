package com.veldaren.rocketl.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the lock screen on while the setting is on: it registers LockScreenBroadcastReceiver for
 * screen off and on (these broadcasts reach only receivers registered in code) and drops it when
 * stopped.
 */
public class LockScreenService extends Service {

    private LockScreenBroadcastReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
