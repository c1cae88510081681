/*
 * On any broadcast it receives, starts the inbox polling service if it is not already polling. It
 * then binds to that service from the application context with auto-create and empty connection
 * callbacks, and starts the default-launcher service. Binding from the application context ties
 * the binding to the application rather than to the short-lived receiver context.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;

public class InboxBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!InboxPollingService.isPolling(context)) {
            context.startService(InboxPollingService.getIntent());
        }
        context.getApplicationContext().bindService(InboxPollingService.getIntent(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);

        context.getApplicationContext().startService(new Intent(LauncherApp.application, DefaultLauncherService.class));
    }
}
