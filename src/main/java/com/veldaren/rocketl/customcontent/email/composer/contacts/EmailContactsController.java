/*
 * Reads every e-mail address in the phone's contacts provider into Recipients on RxJava's io
 * scheduler. It then hands either the list or the failure to the Callback on the Android main
 * thread. Each getContacts call starts its own query.
 */
package com.veldaren.rocketl.customcontent.email.composer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads the e-mail addresses of the phone's contacts off the main thread and answers on it.
 */
public class EmailContactsController {

    public interface Callback {
        void onSuccess(List<Recipient> recipients);

        void onError(Throwable t);
    }

    private final Context context;

    public EmailContactsController(Context context) {
        // Holds the application context so the background query does not keep a caller's Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public void getContacts(final Callback callback) {
        Observable.fromCallable(new Callable<List<Recipient>>() {
            @Override
            public List<Recipient> call() throws Exception {
                List<Recipient> recipients = new ArrayList<>();
                // Only the ADDRESS column is requested, so index 0 below is the address. With no
                // selection or sort, every e-mail row of every contact comes back in the
                // provider's order, and an address stored on two contacts yields two Recipients.
                Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
                // query can return null; the caller then gets an empty list rather than an error.
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            recipients.add(new Recipient(c.getString(0)));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even when reading a row
                        // throws. That exception then reaches onError.
                        c.close();
                    }
                }
                return recipients;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Recipient>>() {
                    @Override
                    public void accept(List<Recipient> recipients) throws Exception {
                        // Runs on the main thread because of observeOn, so the callback may touch
                        // views.
                        callback.onSuccess(recipients);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onError(throwable);
                    }
                });
    }
}
