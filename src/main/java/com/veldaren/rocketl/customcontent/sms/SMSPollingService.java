package com.veldaren.rocketl.customcontent.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that SmsListener hands each SMS broadcast to; it tells every registered callback
 * (the inbox page, an open thread) on the main thread.
 */
public class SMSPollingService extends Service {

    private final SMSPollingBinder binder = new SMSPollingBinder();
    private final List<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onMessageReceived();

        void onMessageRejected();
    }

    public class SMSPollingBinder extends Binder {
        public SMSPollingService getService() {
            return SMSPollingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * SMS_RECEIVED is reported as a received message, SMS_REJECTED as a rejected one.
     */
    public void newSMSActivity(final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean rejected = Telephony.Sms.Intents.SMS_REJECTED_ACTION.equals(intent.getAction());
                for (Callback callback : new ArrayList<>(callbacks)) {
                    if (rejected) {
                        callback.onMessageRejected();
                    } else {
                        callback.onMessageReceived();
                    }
                }
            }
        });
    }
}
