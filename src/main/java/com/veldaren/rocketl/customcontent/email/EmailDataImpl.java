/*
 * Email data source that wraps each operation in an Observable, so nothing runs until a subscriber
 * subscribes, and the work runs on whatever scheduler that subscriber picks. Cached mail and read
 * flags go through the local Realm store. Raw message bodies come from the Gmail API, using the
 * caller's account credential.
 */
package com.veldaren.rocketl.customcontent.email;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;
import com.veldaren.rocketl.util.Utils;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.Callable;

public class EmailDataImpl implements EmailContract.EmailData {

    public static final String TAG = EmailDataImpl.class.getSimpleName();

    private final com.google.api.client.http.HttpTransport httpTransport;

    private final JacksonFactory jacksonFactory;
    private final EmailDataLocal mLocalData;

    public EmailDataImpl(EmailDataLocal localData, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        this.mLocalData = localData;
        this.httpTransport = httpTransport;
        this.jacksonFactory = jacksonFactory;
    }

    /**
     * Emits the stored mail converted to a Mail, or null when the local store has no row with that
     * id.
     */
    @Override
    public Observable<Mail> getMail(final String id) {
        return Observable.fromCallable(new Callable<Mail>() {
            @Override
            public Mail call() throws Exception {
                final RealmMail stored = mLocalData.getEmail(id);
                return stored != null ? stored.toMail() : null;
            }
        });
    }

    @Override
    public Observable<String> getRawMailBody(final GoogleAccountCredential credential, final String id) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return fetchRawMailBody(credential, id);
            }
        });
    }

    /**
     * markEmailRead also sets the read flag on the passed object, so the emitted Mail already
     * carries the new status.
     */
    @Override
    public Observable<Mail> setMailStatus(final Mail mail, final boolean status) {
        return Observable.fromCallable(new Callable<Mail>() {
            @Override
            public Mail call() throws Exception {
                mLocalData.markEmailRead(mail, status);
                return mail;
            }
        });
    }

    /**
     * Builds a new Gmail client on every call, with the root URL taken from Utils.serverUrl, which
     * is given the library's default root. "me" names the account the credential is signed in as.
     * The "raw" format returns the whole message as a base64url-encoded RFC 2822 string, and that
     * string is returned unparsed. Network and auth failures surface as IOException, which the
     * Observable reports as an error.
     */
    private String fetchRawMailBody(GoogleAccountCredential credential, String mailId) throws IOException {
        Gmail mService = new Gmail.Builder(httpTransport, jacksonFactory, credential)
                .setRootUrl(Utils.serverUrl(LauncherApp.application, Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("My Email Home").build();
        Message message = mService.users().messages().get("me", mailId)
                .setFormat("raw").execute();
        return message.getRaw();
    }
}
