/*
 * Reads SMS data through Android content providers: pages of one conversation, a sender's contact
 * name and photo, and the thread that a just-sent message landed in. Paging runs on an AsyncTask
 * that holds the model weakly. The background step reads currentOffset and sets pageRows, and the
 * main-thread step advances currentOffset by pageRows, sets bottomReached and hands the list to
 * the registered MessageCallbacks. Because the offset moves only on delivery, a second request
 * made before the first delivers cancels it and reads the same offset again. getThreadByMessage
 * works on its own, chaining the SMS, threads, canonical-addresses and contacts providers.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.veldaren.rocketl.LauncherApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads one SMS thread a page at a time from the SMS content provider. It remembers how many rows
 * have been read, skipped ones included, and whether an empty page has been seen.
 */
public class SMSModel {

    /**
     * Only the latest page request is kept; starting a new one cancels it, so an older result
     * cannot be delivered after a newer one.
     */
    ThreadPageAsyncTask threadPageAsyncTask;
    /**
     * Provider rows already consumed, including those without an address, so it stays aligned with
     * the LIMIT offset of the query: after two pages of 15 rows it is 30, and the next query
     * starts at row 31.
     */
    long currentOffset = 0;
    /** Rows the latest page read, skipped ones included. */
    int pageRows = 0;
    /**
     * Set on each delivered page; true when the delivered list was empty, which also happens when
     * every row of a page lacked an address.
     */
    boolean bottomReached = false;

    String lastThreadId = null;

    public boolean isBottomReached() {
        return bottomReached;
    }

    /**
     * Receives each delivered page on the main thread, newest message first.
     */
    public interface MessageCallbacks {
        void onMessageLoaded(List<SMSMessage> smsMessages);
    }

    MessageCallbacks messageCallbacks;

    public SMSModel(){
    }

    /**
     * currentOffset is never reset here, so asking for a different thread on the same model
     * continues from the old offset.
     */
    public void getThreadNextPage(String threadId) {
        if(threadPageAsyncTask != null) {
            // A cancelled task does not run onPostExecute, so its page is dropped and the offset
            // is not advanced.
            threadPageAsyncTask.cancel(true);
        }
        threadPageAsyncTask = new ThreadPageAsyncTask(threadId, this);
        threadPageAsyncTask.execute();
    }

    /**
     * Static, with a weak reference, so a pending query does not keep the model alive.
     */
    static class ThreadPageAsyncTask extends AsyncTask<Void, Void, List<SMSMessage> >{
        String threadId;
        WeakReference<SMSModel> ref;

        public ThreadPageAsyncTask(String threadId, SMSModel model){
            this.threadId = threadId;
            this.ref = new WeakReference<SMSModel>(model);
        }

        @Override
        protected List<SMSMessage> doInBackground(Void... voids) {
            List<SMSMessage> smsMessages;
            // If the model has been collected, it returns an empty list instead of querying.
            if(ref.isEnqueued() || ref.get() == null) {
                smsMessages = new ArrayList<>();
            }else{
                SMSModel smsModel = ref.get();
                // Runs the provider query off the main thread, using the application context so no
                // Activity is held.
                smsMessages = smsModel.getOffsettedThreadPage(LauncherApp.application.getApplicationContext(),
                                                              threadId,
                                                              smsModel.currentOffset);
            }

            return smsMessages;

        }

        @Override
        protected void onPostExecute(List<SMSMessage> smsMessages) {
            super.onPostExecute(smsMessages);
            // The page is dropped when the task was cancelled or the model is gone.
            if(isCancelled() || ref.isEnqueued() || ref.get() == null) {
            } else {
                SMSModel smsModel = ref.get();
                if(smsModel.messageCallbacks != null) {
                    // pageRows was set by this task's query, and it counts raw rows rather than
                    // delivered messages so that the next offset moves past skipped rows. For
                    // example, 15 rows with 2 lacking an address deliver 13 messages but advance
                    // the offset by 15.
                    smsModel.currentOffset += smsModel.pageRows;
                    smsModel.bottomReached = (smsMessages.size() == 0);
                    smsModel.messageCallbacks.onMessageLoaded(smsMessages);
                }
            }
        }
    }

    /**
     * Gets a page of up to 15 messages of a thread, starting at the given offset. pageRows keeps
     * how many rows it read.
     */
    public List<SMSMessage> getOffsettedThreadPage(Context context, String threadid, long offset) {
        List<SMSMessage> lstSms = new ArrayList<>();
        SMSMessage objSms;
        Uri message = Uri.parse("content://sms");
        ContentResolver cr = context.getContentResolver();
        // The LIMIT clause is appended to the sort order so the provider's SQL pages the result
        // newest first by _id: offset 30 returns rows 31 to 45 of the thread, or fewer at its end.
        Cursor c = cr.query(message, null, "thread_id = ?", new String[]{threadid},  "_id DESC LIMIT " + offset + ",15");

        if (c != null) {
            try {
                int totalSMS = c.getCount();
                // Recorded before any row is skipped, so the caller can advance by rows read and
                // not by messages returned.
                pageRows = totalSMS;
                if (c.moveToFirst()) {
                    // Iterates by row count rather than by the result of moveToNext; every path
                    // through the body, including the skip, moves the cursor exactly once.
                    for (int i = 0; i < totalSMS; i++) {

                        objSms = new SMSMessage();
                        objSms.setId(c.getString(c.getColumnIndexOrThrow("_id")));

                        String address = c.getString(c.getColumnIndexOrThrow("address"));
                        if (address != null) {
                            objSms.setAddress(address);

                            // One contacts lookup is made per message.
                            SMSContact contact = getContact(context, c.getString(c.getColumnIndexOrThrow("address")));
                            objSms.setContactName(contact.getName());
                            objSms.setContactPhotoUri(contact.getPhotoUri());
                        } else {
                            // messages without an address are skipped
                            c.moveToNext();
                            continue;
                        }
                        objSms.setThreadId(c.getString(c.getColumnIndexOrThrow("thread_id")));
                        objSms.setMsg(c.getString(c.getColumnIndexOrThrow("body")));
                        objSms.setReadState(c.getString(c.getColumnIndex("read")));
                        // date is read as text holding epoch milliseconds; a null or non-numeric
                        // value throws and aborts the whole page.
                        objSms.setTime(Long.parseLong(c.getString(c.getColumnIndexOrThrow("date"))));
                        // Any type string containing 1, such as the inbox type 1, is labelled
                        // inbox; every other type, including draft, outbox, failed and queued, is
                        // labelled sent.
                        if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
                            objSms.setFolderName("inbox");
                        } else {
                            objSms.setFolderName("sent");
                        }

                        lstSms.add(objSms);
                        c.moveToNext();
                    }
                }
            } catch (Throwable e) {
                // Closes the cursor before rethrowing so that a failed row does not leak it; the
                // success path closes it below.
                if (c != null)
                    c.close();
                throw e;
            }
        }
        if (c != null)
            c.close();

        return lstSms;
    }

    /**
     * Looks up a number with PhoneLookup and keeps the first row by data_id. It returns a contact
     * with null name and photo when nothing matches, and null only when the provider returns no
     * cursor.
     */
    public SMSContact getContact(Context context, String phoneNumber) {

        SMSContact contact = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID},
                null,
                null, "data_id" + " ASC LIMIT 1");

        if (cursor != null) {
            String contactName = null;
            String thumbnailUriString = null;
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // The photo URI is built from the contact id alone, without checking that a photo
                // exists.
                Uri thumbnailUri = getPhotoUri(context, contactId);
                if(thumbnailUri != null) {
                    thumbnailUriString = thumbnailUri.toString();
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            contact = new SMSContact(contactName, thumbnailUriString);
        }

        return contact;
    }

    private Uri getPhotoUri(Context context, String cid) {
        // Appends the photo sub-directory to the contact's URI, so id 42 gives the contacts URI
        // ending in /42/photo; cid must parse as a long.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(cid));
        return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Looks up the canonical-addresses row whose _id equals the given recipient id (a thread's
     * recipient_ids). Returns null when no such row exists.
     */
    public String getRecipientAddress(Context context, String recipientId){

        ContentResolver cr = context.getContentResolver();

        Cursor pCur = cr.query(Uri.parse("content://mms-sms/canonical-addresses"), new String[]{"address"},
                "_id = ?", new String[]{recipientId}, ContactsContract.Contacts._ID + " ASC LIMIT 1");

        String contactAddress = null;
        if (pCur != null) {
            // Only the first row is read; the _id filter and the LIMIT 1 allow at most one anyway.
            if (pCur.getCount() != 0) {
                pCur.moveToNext();
                contactAddress = pCur.getString(pCur.getColumnIndex("address"));
            }
            pCur.close();
        }

        return contactAddress;
    }

    /**
     * Finds the sent message with the given body and recipient address and returns the thread it belongs to.
     */
    public SMSThread getThreadByMessage(Context context, String msgBdy, String recAddress) {
        if(recAddress!=null){
            // Only spaces are removed, so 555 123 4567 can match a stored 5551234567, while dashes
            // or other separators are kept.
            recAddress = recAddress.replaceAll(" ","");
        }

        //-----------------find the message first----------------------------------------\\

        SMSMessage objSms = null;
        Uri message = Uri.parse("content://sms");
        ContentResolver cr = context.getContentResolver();
        // type != 1 excludes inbox messages. With no sort order, the provider's first matching row
        // is used, so an identical body sent twice to the same number may resolve to either
        // message.
        Cursor c = cr.query(message, null, "body = ? AND address = ? AND type != 1", new String[]{msgBdy, recAddress} , null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    objSms = new SMSMessage();
                    objSms.setId(c.getString(c.getColumnIndexOrThrow("_id")));

                    String address = c.getString(c.getColumnIndexOrThrow("address"));
                    objSms.setAddress(address);
                    if (address != null) {
                        SMSContact contact = getContact(context, address);
                        objSms.setContactName(contact.getName());
                        objSms.setContactPhotoUri(contact.getPhotoUri());
                    }
                    objSms.setThreadId(c.getString(c.getColumnIndexOrThrow("thread_id")));
                    objSms.setMsg(c.getString(c.getColumnIndexOrThrow("body")));
                    objSms.setReadState(c.getString(c.getColumnIndex("read")));
                    objSms.setTime(Long.parseLong(c.getString(c.getColumnIndexOrThrow("date"))));
                    if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
                        objSms.setFolderName("inbox");
                    } else {
                        objSms.setFolderName("sent");
                    }
                }
            } catch (Throwable e) {
                if (c != null)
                    c.close();
                throw e;
            }
        }
        if (c != null)
            c.close();

        //------------------------------end first message search-----------------------------------------\
        // have to also pull associated thread data here

        SMSThread thread = null;

        // simple=true asks the threads provider for its conversation-list form, which has the
        // snippet and recipient_ids columns read below.
        Uri cUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple",
                "true").build();
        if(objSms != null) {
            Cursor threadCur = cr.query(cUri, null, "_id = ?", new String[]{objSms.getThreadId()}, "date DESC");

            try {
                if(threadCur != null) {
                    // The break ends the loop after one pass, so only the first thread row, the
                    // newest by date, is read.
                    while (threadCur.moveToFirst()) {
                        String threadId;
                        String msgSnippet;
                        String mReadState;
                        long eventDate;
                        String mFolderName;

                        threadId = threadCur.getString(threadCur.getColumnIndexOrThrow("_id"));

                        msgSnippet = threadCur.getString(threadCur.getColumnIndexOrThrow("snippet"));

                        mReadState = threadCur.getString(threadCur.getColumnIndex("read"));

                        eventDate = Long.parseLong(threadCur.getString(threadCur.getColumnIndexOrThrow("date")));

                        // The thread's raw type column is stored as the folder name, unlike
                        // messages, which get inbox or sent.
                        mFolderName = threadCur.getString(threadCur.getColumnIndexOrThrow("type"));

                        thread = new SMSThread();
                        thread.setId(threadId);
                        // recipient_ids is a space-separated list of canonical address ids; only
                        // the first is resolved, so a group thread shows its first recipient.
                        String address = getRecipientAddress(context, threadCur.getString(threadCur.getColumnIndexOrThrow("recipient_ids")).split(" ")[0]);
                        thread.setAddress(address);
                        if (address != null) {
                            SMSContact contact = getContact(context, address);
                            thread.setContactName(contact.getName());
                            thread.setContactPhotoUri(contact.getPhotoUri());
                        }
                        thread.setMsg(msgSnippet);
                        thread.setReadState(mReadState);
                        thread.setTime(eventDate);
                        thread.setFolderName(mFolderName);

                        break; //get freshest thread for the message
                    }
                }
            } catch (Exception ex) {
                // Failures while reading the thread are printed and not rethrown; the finally
                // block still closes the cursor.
                ex.printStackTrace();
            } finally {
                if(threadCur != null) {
                    threadCur.close();
                }
            }
        }

        return thread;
    }

    /**
     * Must be set before a page is delivered; a page delivered while this is null is dropped
     * without moving the offset.
     */
    public void  setMessageCallbacks(MessageCallbacks messageCallbacks){
        this.messageCallbacks = messageCallbacks;
    }
}
