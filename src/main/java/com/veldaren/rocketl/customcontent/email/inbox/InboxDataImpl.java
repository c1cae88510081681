/*
 * Loads the signed-in account's Gmail inbox through the Google API client and mirrors it into the
 * local mail store. getMails lists up to one page of INBOX message ids, fetches each message in
 * full, maps it with toMail, keeps a read flag already stored locally and saves the result through
 * EmailDataLocal. The page token and the end-of-inbox flag live in this instance, so pages only
 * follow on when calls go through the same object in order. getLabels only lists label names.
 * Network work sits inside Observables and runs when they are subscribed.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.RealmMail;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;
import com.veldaren.rocketl.util.Utils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads the inbox of the credential's account from Gmail a page at a time and stores each mail
 * locally with its account and history id.
 */
public class InboxDataImpl implements InboxContract.InboxData {

    /**
     * Upper bound per request; Gmail may return fewer ids than this.
     */
    private static final long PAGE_SIZE = 20;

    private final EmailDataLocal mLocalData;
    private final HttpTransport httpTransport;
    private final JacksonFactory jacksonFactory;
    /**
     * Token from the most recent list response; getMails uses it for every offset above zero, so
     * the offset is a switch, not a count.
     */
    private String nextPageToken;
    /**
     * Becomes true once a list response comes back without a next page token, and false again on
     * any later response that has one.
     */
    private boolean inboxEndReached;

    public InboxDataImpl(EmailDataLocal localData, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        this.mLocalData = localData;
        this.httpTransport = httpTransport;
        this.jacksonFactory = jacksonFactory;
    }

    /**
     * A new Gmail client is built for every request; its root URL is whatever Utils.serverUrl
     * returns when given Gmail's default root.
     */
    private Gmail getService(GoogleAccountCredential credential) {
        return new Gmail.Builder(httpTransport, jacksonFactory, credential)
                .setRootUrl(Utils.serverUrl(LauncherApp.application, Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("My Email Home").build();
    }

    @Override
    public Observable<List<String>> getLabels(final GoogleAccountCredential credential) {
        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> labels = new ArrayList<>();
                // The user id "me" means the account the credential is signed in as.
                ListLabelsResponse response = getService(credential).users().labels().list("me").execute();
                // The response has no label list when there are no labels, and an empty list is
                // returned then.
                if (response.getLabels() != null) {
                    for (Label label : response.getLabels()) {
                        labels.add(label.getName());
                    }
                }
                return labels;
            }
        });
    }

    /**
     * Offset 0 starts from the newest mail; any other offset continues after the last page. A
     * mail already read here stays read.
     */
    @Override
    public Observable<List<Mail>> getMails(final GoogleAccountCredential credential, final int offset) {
        return Observable.fromCallable(new Callable<List<Mail>>() {
            @Override
            public List<Mail> call() throws Exception {
                Gmail service = getService(credential);
                Gmail.Users.Messages.List request = service.users().messages().list("me")
                        .setLabelIds(Collections.singletonList("INBOX")).setMaxResults(PAGE_SIZE);
                // Example: getMails(c, 0) ignores the token and starts at the newest mail; a
                // following getMails(c, 20) sends the token saved by that call and gets the next
                // twenty.
                if (offset > 0) {
                    request.setPageToken(nextPageToken);
                }
                ListMessagesResponse response = request.execute();
                nextPageToken = response.getNextPageToken();
                // A missing token means this page was the last one.
                inboxEndReached = nextPageToken == null;

                List<Mail> mails = new ArrayList<>();
                if (response.getMessages() != null) {
                    for (Message m : response.getMessages()) {
                        // Each id costs one more request, so a full page makes up to 21 calls; the
                        // full format is needed for the payload headers read by toMail.
                        Mail mail = toMail(service.users().messages().get("me", m.getId()).setFormat("full").execute(),
                                credential.getSelectedAccountName());
                        RealmMail stored = mLocalData.getEmail(mail.id);
                        // OR-ing keeps a mail read locally as read even if Gmail still labels it
                        // UNREAD, and a mail Gmail sees as read stays read even if the stored copy
                        // was unread.
                        mail.read |= stored != null && stored.isRead();
                        // Saved after the merge so the store keeps the combined read flag.
                        mLocalData.saveEmail(mail);
                        mails.add(mail);
                    }
                }
                return mails;
            }
        });
    }

    @Override
    public boolean isInboxEndReached() {
        return inboxEndReached;
    }

    private static Mail toMail(Message message, String accountName) {
        Mail mail = new Mail();
        mail.id = message.getId();
        mail.threadId = message.getThreadId();
        // The account name serves as both the account id and the recipient, since every mail here
        // comes from that account's inbox.
        mail.accountId = accountName;
        mail.to = accountName;
        mail.label = "INBOX";
        mail.snippet = message.getSnippet();
        mail.timestamp = message.getInternalDate();
        mail.historyId = message.getHistoryId().longValue();
        // Read unless the UNREAD label is present; a message with no label list at all counts as
        // read.
        mail.read = message.getLabelIds() == null || !message.getLabelIds().contains("UNREAD");
        // Header names match without regard to case, and a later header with the same name
        // overwrites an earlier one.
        for (MessagePartHeader header : message.getPayload().getHeaders()) {
            String name = header.getName();
            if ("Subject".equalsIgnoreCase(name)) {
                mail.subject = header.getValue();
            } else if ("From".equalsIgnoreCase(name)) {
                mail.from = header.getValue();
            } else if ("Message-Id".equalsIgnoreCase(name)) {
                mail.headerMessageID = header.getValue();
            } else if ("Reply-To".equalsIgnoreCase(name)) {
                mail.headerReplyTo = header.getValue();
            } else if ("In-Reply-To".equalsIgnoreCase(name)) {
                mail.headerInReplyTo = header.getValue();
            }
        }
        // When no From header was found or it was empty, from is set to the fixed text MIA, so it
        // is never empty.
        if (TextUtils.isEmpty(mail.from)) {
            mail.from = "MIA";
        }
        return mail;
    }
}
