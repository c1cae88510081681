/*
 * Sends a composed MimeMessage through the Gmail API as an RxJava Observable. sendMessage wraps
 * the blocking send in a callable, so the work happens only when a subscriber subscribes and on
 * whatever scheduler that subscriber chooses. The private helper builds a Gmail client for the
 * given credential, converts the MIME message and posts it.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.EmailDataImpl;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ComposerDataImpl extends EmailDataImpl implements ComposerContract.ComposerData {

    public static final String TAG = ComposerDataImpl.class.getSimpleName();

    public ComposerDataImpl(EmailDataLocal emailDataLocal, HttpTransport transport, JacksonFactory jsonFactory) {
        super(emailDataLocal, transport, jsonFactory);
    }

    @Override
    public Observable<Message> sendMessage(final GoogleAccountCredential credential,
                                           final MimeMessage mimeMessage) {
        // Nothing is sent until subscription, each subscription performs its own send, and an
        // IOException or MessagingException reaches the subscriber's error path.
        return Observable.fromCallable(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                return sendMessageInternal(credential, mimeMessage);
            }
        });
    }

    private Message sendMessageInternal(final GoogleAccountCredential credential, final MimeMessage mimeMessage) throws IOException, MessagingException {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The client's root URL comes from Utils.serverUrl given Gmail's default root URL, and the
        // application name is the app_name string resource.
        Gmail mService = new Gmail.Builder(transport, jsonFactory, credential).setRootUrl(Utils.serverUrl(LauncherApp.application, Gmail.DEFAULT_ROOT_URL)).setApplicationName(LauncherApp.application.getString(R.string.app_name)).build();

        // EmailComposerUtil converts the MIME message into the Gmail API Message model before
        // sending.
        com.google.api.services.gmail.model.Message message = EmailComposerUtil.createMessageWithEmail(mimeMessage);
        // "me" is the Gmail API alias for the account the credential authenticates, and execute
        // blocks until Gmail returns the sent Message.
        return mService.users().messages().send("me", message).execute();
    }
}
