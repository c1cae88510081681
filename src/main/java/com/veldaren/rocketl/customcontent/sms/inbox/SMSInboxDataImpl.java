/*
 * Reads SMS conversation threads from the telephony provider in pages of up to 50, newest first,
 * and fills each with its recipient's address, contact name and photo URI. getThreads wraps the
 * blocking read in an Observable that runs only when subscribed, on whatever thread the subscriber
 * picks. Each page resumes at the cursor row recorded for its offset in nextRows, so rows skipped
 * earlier are not read again. Addresses come from canonical-addresses by recipient id, and names
 * and photos come from a contacts phone lookup.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.veldaren.rocketl.customcontent.sms.SMSContact;
import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SMSInboxDataImpl implements SMSInboxContract.Data {
    private Context context;
    /**
     * For each number of threads handed out, the row after the last one read for them, skipped
     * rows included: the page asked for at that offset starts there.
     */
    private final SparseIntArray nextRows = new SparseIntArray();

    public SMSInboxDataImpl(Context context) {
        this.context = context;
    }
    @Override
    public Observable<List<SMSThread>> getThreads(final int offset) {
        // The query runs only when subscribed, and the page is emitted as one list; an exception
        // from the query itself, which sits outside the try, reaches the subscriber as an error.
        return Observable.fromCallable(new Callable<List<SMSThread>>() {
            @Override
            public List<SMSThread> call() throws Exception {
                return getThreadsLocal(offset);
            }
        });
    }
    /**
     * Synchronized because nextRows is shared and pages may be fetched on different background
     * threads at once; the lock keeps each read together with the position it records.
     */
    private synchronized List<SMSThread> getThreadsLocal(int offset) {
        List<SMSThread> lstSms = new ArrayList<>();
        SMSThread objSms;
        Uri threadsUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(threadsUri, null, null, null, "date DESC");
        if (c != null) {
            try {
                // A page starts after the last row read for the threads already handed out (offset
                // 0 at the first row) and holds at most 50 threads. A start past the end leaves the
                // cursor after the last row, so nothing is added and an empty list comes back.
                c.moveToPosition(nextRows.get(offset, offset));
                // Read the sms data and store it in the list
                while (lstSms.size() < 50 && !c.isAfterLast()) {
                    c.getCount();
                    String id = c.getString(c.getColumnIndexOrThrow("_id"));
                    String snippet = c.getString(c.getColumnIndexOrThrow("snippet"));
                    // A row with an empty or null snippet is skipped but still advances the
                    // cursor, so it counts toward the rows consumed, not the threads returned.
                    if (TextUtils.isEmpty(snippet)) {
                        c.moveToNext();
                        continue;
                    }
                    String isRead = c.getString(c.getColumnIndex(Telephony.TextBasedSmsColumns.READ));
                    // A non-numeric date throws here, which ends the page early through the catch
                    // below.
                    long millis = Long.parseLong(c.getString(c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.DATE)));
                    String folderName = c.getString(c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.TYPE));

                    objSms = new SMSThread();
                    objSms.setId(id);
                    // The thread's first recipient id is the key into canonical-addresses. A thread
                    // with no address found there is left out of the page.
                    String address = getRecipientAddress(c.getString(c.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS)).split(" ")[0]);
                    if (address != null) {
                        objSms.setAddress(address);
                        // A match gives the contact's name and photo URI; no match leaves both
                        // null on the thread.
                        SMSContact contact = getContact(context, address);
                        objSms.setContactName(contact.getName());
                        objSms.setContactPhotoUri(contact.getPhotoUri());
                        objSms.setMsg(snippet);
                        objSms.setReadState(isRead);
                        objSms.setTime(millis);
                        objSms.setFolderName(folderName);
                        lstSms.add(objSms);
                    }
                    c.moveToNext();
                }
            } catch (Exception e) {
                // Any exception stops the page: the threads built so far are still returned, and
                // the finally block still records where the cursor stopped.
                e.printStackTrace();
            } finally {
                // Records the resume row under the total of threads handed out after this page.
                // Example: at offset 0, rows 0 to 52 are read with 3 empty snippets skipped, so 50
                // threads are added and the cursor ends at row 53; nextRows then maps 50 to 53,
                // and a call with offset 50 starts at row 53.
                nextRows.put(offset + lstSms.size(), c.getPosition());
                if (c != null) {
                    c.close();
                }
            }
        }
        return lstSms;
    }

    /**
     * Returns the address of the canonical-addresses row with this id, or null when the query
     * gives no cursor or no rows. The LIMIT rides in the sort-order argument because this form of
     * query has no separate limit parameter.
     */
    private String getRecipientAddress(String recipientId) {
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(Uri.parse("content://mms-sms/canonical-addresses"),
                new String[]{"address"}, "_id = ?", new String[]{recipientId},
                "_id ASC LIMIT 1"
        );
        String contactAddress = null;
        if (pCur != null) {
            if (pCur.getCount() != 0) {
                pCur.moveToNext();
                contactAddress = pCur.getString(pCur.getColumnIndex("address"));
            }
            pCur.close();
        }
        return contactAddress;
    }

    /**
     * Matches the number through the contacts phone-lookup URI and takes the first row by data_id.
     * Returns an SMSContact with null name and photo URI when nothing matches, and null itself
     * when the query gives no cursor.
     */
    public SMSContact getContact(Context context, String phoneNumber) {
        SMSContact contact = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                null, null, "data_id ASC LIMIT 1");
        if (cursor != null) {
            String contactName = null;
            String photoUri = null;
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                Uri contactPhotoUri = getPhotoUri(context, id);
                if (contactPhotoUri != null) {
                    photoUri = contactPhotoUri.toString();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            contact = new SMSContact(contactName, photoUri);
        }
        return contact;
    }

    /**
     * Builds the photo sub-path under the contact's URI without querying it, so a URI comes back
     * whether or not the contact has a photo; a non-numeric id throws NumberFormatException.
     */
    private Uri getPhotoUri(Context context, String contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
}
