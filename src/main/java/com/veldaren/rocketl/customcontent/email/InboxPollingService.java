/*
 * Runs a repeating Gmail poll while the service is alive. It starts immediately and then repeats
 * every five minutes on a Handler, and each tick starts a background task unless one is still
 * running. For every device account that has a stored history id, the service selects that account
 * on the shared credential. It then lists messageAdded history since the stored id, batch-fetches
 * those messages, parses their headers into Mail objects, stores them, and posts a notification.
 * The total count goes back to a bound client through Callbacks on the main thread.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.Account;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.common.collect.ImmutableList;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;
import com.veldaren.rocketl.customcontent.email.inbox.DaggerInboxComponent;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.customcontent.email.inbox.InboxModule;
import com.veldaren.rocketl.util.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Background polling service for checking new email and then notifying the user if there's new email.
 */
public class InboxPollingService extends Service {
    /**
     * Created in the constructor, so LauncherApp.application must already be set when the system
     * instantiates this service.
     */
    private final InboxNotificationManager inboxNotificationManager;
    /**
     * Set from outside this class; when it is null, the fetched counts are dropped. It is only
     * invoked from onPostExecute, on the main thread.
     */
    Callbacks callbacks;
    /**
     * Its credential object is shared with the Gmail client and is mutated by poll as it switches
     * accounts.
     */
    GMailAccountContract.GMailAccountPresenter mAccountPresenter;
    /**
     * Filled by the Dagger injection in onCreate, so it is null until then.
     */
    @Inject
    EmailDataLocal mEmailDataLocal;
    private Gmail mService;
    /**
     * Holds the last started task; pollTask checks it to avoid overlapping polls.
     */
    private PollingAsyncTask pollingAsyncTask;
    private InboxPollingBinder binder;
    private android.os.Handler handler;

    public InboxPollingService() {
        this.inboxNotificationManager = new InboxNotificationManager();
        binder = new InboxPollingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection must finish before the first poll is posted below, because poll reads
        // mEmailDataLocal.
        DaggerInboxComponent.builder()
                .appComponent(((LauncherApp) getApplication()).getAppComponent())
                .emailModule(new EmailModule())
                .inboxModule(new InboxModule())
                .build()
                .inject(this);


        mAccountPresenter = new GMailAccountPresenterImpl();

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The client keeps a reference to the presenter's credential. Because poll changes the
        // selected account on that same object, each request authenticates as whichever account is
        // selected when it runs.
        mService = new Gmail.Builder(
                transport, jsonFactory, mAccountPresenter.getCredentials())
                .setRootUrl(Utils.serverUrl(this, Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("My Email Home")
                .build();

        // 5 minutes converts to 300000 ms.
        final long fiveMins = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES); // check email on five mins intervals
        handler = new android.os.Handler();
        // The first poll runs right away. Each run then reposts itself, so ticks continue on this
        // Handler's looper (the main thread, where onCreate runs) until onDestroy clears them.
        handler.post(new Runnable() {
            public void run() {
                pollTask();
                handler.postDelayed(this, fiveMins);
            }
        });

    }

    public void pollTask() {
        // A new task starts only when there is none or the last one is PENDING or FINISHED, so two
        // polls never run concurrently. The thread-pool executor keeps this task from queuing
        // behind unrelated serial AsyncTasks.
        if (pollingAsyncTask == null || pollingAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            pollingAsyncTask = new PollingAsyncTask();
            pollingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        // This removes the self-reposting runnable. Without it, polling would go on after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A local binder: clients in the same process get the service instance directly, for example
     * to assign callbacks.
     */
    public class InboxPollingBinder extends Binder {
        public InboxPollingService getService() {
            return InboxPollingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the background task thread and returns the number of mails parsed across all
     * accounts. It returns 0 when the GET_ACCOUNTS permission is missing.
     */
    int poll() {

        int totalCountAdded = 0;

        try {

            if (EasyPermissions.hasPermissions(
                    this, Manifest.permission.GET_ACCOUNTS)) {

                Account[] accounts = mAccountPresenter.getCredentials().getAllAccounts();

                for (Account a : accounts) {

                    String accountName = a.name;
                    Long lastHistoryId = mEmailDataLocal.getLastHistoryId(accountName);

                    // History listing needs a stored starting id. An account with none is skipped.
                    if (lastHistoryId == null) {
                        continue;
                    }

                    // The account is selected before any request, so the history call, the batch
                    // and the Mail fields all use this account.
                    mAccountPresenter.getCredentials().setSelectedAccount(a);
                    mAccountPresenter.getCredentials().setSelectedAccountName(accountName);

                    try {
                        List<String> mailsToFetch = new ArrayList<>();

                        // "me" refers to the authenticated user. Only messageAdded events after
                        // the stored history id are requested.
                        ListHistoryResponse listHistoryResponse = mService.users().history().list("me").
                                setHistoryTypes(ImmutableList.of("messageAdded")).
                                setStartHistoryId(BigInteger.valueOf(lastHistoryId)).execute();

                        // A response without history means nothing new was added for this account.
                        if (listHistoryResponse == null || listHistoryResponse.getHistory() == null) {
                            continue;
                        }

                        List<History> historyList = listHistoryResponse.getHistory();

                        for (int i = 0; i < historyList.size(); i++) {
                            History history = historyList.get(i);

                            List<HistoryMessageAdded> messagesAdded = history.getMessagesAdded();
                            for (int j = 0; j < messagesAdded.size(); j++) {
                                HistoryMessageAdded messageAdded = messagesAdded.get(j);
                                Message message = messageAdded.getMessage();
                                String id = message.getId();
                                mailsToFetch.add(id);
                            }
                        }

                        // Each account with new mail gets its own fetch, store and notification.
                        // Because of the shared notification id, a later account's notification
                        // replaces an earlier one.
                        totalCountAdded += fetchMessageDetails(mAccountPresenter.getCredentials(), mailsToFetch);

                    } catch (IOException e) {
                        // An IOException affects only this account; the loop moves on to the next
                        // one.
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            // Any other exception ends the whole poll, and the count accumulated so far is still
            // returned.
            Timber.e(e);
        }
        return totalCountAdded;
    }

    /**
     * Queues one messages.get request per id into a single batch and executes it. It parses each
     * successful reply into a Mail, stores every parsed mail, and notifies once. The return value
     * counts only the messages that parsed successfully.
     */
    private int fetchMessageDetails(final GoogleAccountCredential credential, final List<String> mailsToFetch) {
        final List<Mail> responses = new ArrayList<>();
        BatchRequest batch = mService.batch();
        // Batch callbacks run inside batch.execute on the calling thread, so the responses list is
        // filled sequentially before the code after execute reads it.
        BatchCallback<Message, Exception> messageCallback = new BatchCallback<Message, Exception>() {
            @Override
            public void onSuccess(Message message, HttpHeaders responseHeaders) throws IOException {
                Log.d("InboxPollingService", "Message " + (responses.size() + 1) + " of " + mailsToFetch.size());
                List<MessagePartHeader> headers = message.getPayload().getHeaders();

                String from = "";
                String to = "";
                String subject = "";
                String headerMessageID = "";
                String headerReplyTo = "";
                String headerInReplyTo = "";
                String name;

                // Header names are matched case-sensitively by the String switch, Message-Id in
                // any case.
                for (MessagePartHeader header : headers) {
                    name = header.getName();
                    if ("Message-Id".equalsIgnoreCase(name)) name = "Message-Id";
                    switch (name) {
                        case "Subject":
                            subject = header.getValue();
                            break;
                        case "Message-Id":
                            headerMessageID = header.getValue();
                            break;
                        case "Reply-To":
                            headerReplyTo = header.getValue();
                            break;
                        case "In-Reply-To":
                            headerInReplyTo = header.getValue();
                            break;
                        case "From":
                            from = header.getValue();
                            break;
                        case "Delivered-To":
                            to = header.getValue();
                            break;
                        case "To":
                            if (TextUtils.isEmpty(to)) {
                                to = header.getValue();
                            }
                            break;
                    }
                }

                Mail mail = new Mail();
                mail.id = message.getId();
                mail.threadId = message.getThreadId();

                mail.headerMessageID = headerMessageID;
                mail.headerReplyTo = headerReplyTo;
                mail.headerInReplyTo = headerInReplyTo;

                // Both to and accountId come from the account selected in poll, not from the
                // parsed headers.
                mail.to = mAccountPresenter.getCredentials().getSelectedAccountName();
                mail.subject = subject;

                // An absent or empty From header falls back to "MIA", which is also what the
                // notification line shows.
                if (from.length() == 0) from = "MIA";

                mail.from = from;
                mail.accountId = mAccountPresenter.getCredentials().getSelectedAccountName();
                mail.label = "INBOX";
                mail.timestamp = message.getInternalDate();
                mail.snippet = message.getSnippet();
                // The BigInteger history id is converted to a long through its decimal string.
                mail.historyId = Long.parseLong(String.valueOf(message.getHistoryId()));

                List<String> labelIds = message.getLabelIds();
                // A mail counts as unread only if its labels include UNREAD; a null label list
                // counts as read.
                mail.read = labelIds == null || !labelIds.contains("UNREAD");

                // Each mail is inserted at the front, so callbacks arriving as A, B, C leave the
                // list as C, B, A.
                responses.add(0, mail);
            }

            @Override
            public void onFailure(Exception e, HttpHeaders responseHeaders) throws IOException {
            }
        };
        for (int i = 0; i < mailsToFetch.size(); i++) {
            String id = mailsToFetch.get(i);
            HttpRequest httpRequest;
            try {
                // If one request fails to build, only that id is skipped; the rest are still
                // queued.
                httpRequest = mService.users().messages().get("me", id).buildHttpRequest();
                batch.queue(httpRequest, Message.class, Exception.class, messageCallback);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Skips the network call entirely when nothing was queued.
        if (batch.size() != 0) {
            try {
                batch.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < responses.size(); i++) {
            // Every parsed mail is stored before the notification is posted.
            mEmailDataLocal.editEmail(responses.get(i));
        }

        if (responses != null && !responses.isEmpty()) {
            inboxNotificationManager.notifyNewMessages(credential, responses);
        }

        return responses.size();
    }

    public static boolean isPolling(Context context) {
        // This scans the running services for this class name. On API 26 and later,
        // getRunningServices reports only the caller's own services, which is enough for this
        // check.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (InboxPollingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static Intent getIntent() {
        // An explicit intent aimed at this service, built from the application context.
        return new Intent(LauncherApp.application, InboxPollingService.class);
    }

    public interface Callbacks {

        void onRefresh(int newItems);

    }

    /**
     * A non-static inner class, so it can reach poll and callbacks on the service.
     */
    class PollingAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return poll();
        }

        @Override
        protected void onPostExecute(Integer totalCountAdded) {
            super.onPostExecute(totalCountAdded);
            // The listener is only told about positive counts; a poll that finds nothing stays
            // silent.
            if (totalCountAdded > 0) {
                if (callbacks != null) {
                    callbacks.onRefresh(totalCountAdded);
                }
            }
        }

    }

}
