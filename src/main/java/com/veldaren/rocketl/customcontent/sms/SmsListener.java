/*
 * Forwards each broadcast it receives to SMSPollingService.newSMSActivity. To do this it binds to
 * the service, creating it if needed.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SmsListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The binding goes through the application context because a receiver's own context cannot
        // bind to services.
        Context applicationContext = context.getApplicationContext();

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                if (iBinder instanceof SMSPollingService.SMSPollingBinder) {
                    SMSPollingService.SMSPollingBinder binder = (SMSPollingService.SMSPollingBinder) iBinder;
                    SMSPollingService smsPollingService = binder.getService();
                    // The intent captured in onReceive is passed on unchanged once the service
                    // connects, which can happen after onReceive has returned.
                    smsPollingService.newSMSActivity(intent);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        Intent serviceIntent = new Intent(context, SMSPollingService.class);
        applicationContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
