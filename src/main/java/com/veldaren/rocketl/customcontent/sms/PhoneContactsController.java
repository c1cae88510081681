/*
 * Reads every phone number in the address book on the io scheduler and delivers the result or
 * error to a Callback on the main thread. readNumbers queries the phone data sorted by contact
 * name, keeps each number string once in first-seen order, and wraps each in a Recipient. The
 * controller keeps the application context, not the caller's.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Reads the phone numbers of the address book off the main thread and answers on it, for the SMS
 * recipient suggestions.
 */
public class PhoneContactsController {

    private Context context;

    public interface Callback {
        void onSuccess(List<Recipient> recipients);

        void onError(Throwable t);
    }

    public PhoneContactsController(Context context) {
        // Holding the application context keeps the controller from referencing the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public void getContacts(final Callback callback) {
        Observable.fromCallable(new Callable<List<Recipient>>() {
            @Override
            public List<Recipient> call() throws Exception {
                // Runs on the io scheduler because content provider queries can be slow on large
                // address books.
                return readNumbers();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Recipient>>() {
                    @Override
                    public void accept(List<Recipient> recipients) throws Exception {
                        callback.onSuccess(recipients);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        callback.onError(throwable);
                    }
                });
    }

    /**
     * Each number once, in the order of the contacts' names.
     */
    private List<Recipient> readNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        // The projection has only NUMBER, so it is column 0 below.
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A ContentResolver query can return null; then the result is an empty list.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String number = c.getString(0);
                    if (number != null) {
                        // The LinkedHashSet drops exact repeats and keeps first-seen order: Ann
                        // 555, Bob 555, Bob 777 gives 555, 777. Strings that differ only in
                        // spacing, like "555 1234" and "5551234", are both kept.
                        numbers.add(number);
                    }
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                c.close();
            }
        }
        List<Recipient> recipients = new ArrayList<>();
        for (String number : numbers) {
            recipients.add(new Recipient(number));
        }
        return recipients;
    }
}
