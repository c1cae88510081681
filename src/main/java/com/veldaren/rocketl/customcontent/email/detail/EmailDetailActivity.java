/*
 * The detail screen for one stored mail. onCreate wires the views, builds the data source, detail
 * presenter and account presenter directly, and asks the presenter for the mail whose id came with
 * the intent. When the mail arrives, the header fields are filled, the account presenter is given
 * the mail's account, the mail is marked read, and the raw message is fetched with that account's
 * credential. The raw message is parsed with JavaMail and its best body is shown in the WebView.
 * onDestroy detaches the presenter and disposes the body request.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.EmailDataImpl;
import com.veldaren.rocketl.customcontent.email.EmailDataLocalImpl;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.MessageWebView;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Shows one stored mail with its body from Gmail, marks it read and offers a reply.
 */
public class EmailDetailActivity extends AppCompatActivity implements EmailContract.EmailDetailView {

    /**
     * Only the mail id travels in the intent; the mail itself is reloaded from the local store.
     */
    private static final String EXTRA_MAIL_ID = "extra_mail_id";

    private EmailContract.EmailData mData;
    private EmailContract.EmailDetailPresenter mPresenter;
    private GMailAccountPresenterImpl mAccountPresenter;
    private Disposable bodyDisposable;
    private TextView senderTv;
    private TextView subjectTv;
    private TextView timeTv;
    private MessageWebView bodyWebView;

    /**
     * Reads mail.id, so mail must not be null.
     */
    public static Intent getIntent(Context context, Mail mail) {
        return new Intent(context, EmailDetailActivity.class).putExtra(EXTRA_MAIL_ID, mail.id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.detail_reply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMail stays null until fetchMail has delivered, so taps made before the mail
                // loads do nothing.
                if (mPresenter.getMail() != null) {
                    Utils.trackEvent("email_reply_tapped", EmailDetailActivity.this);
                    startActivity(EmailComposerActivity.getReplyIntent(mPresenter.getMail()));
                }
            }
        });
        senderTv = (TextView) findViewById(R.id.detail_sender);
        subjectTv = (TextView) findViewById(R.id.detail_subject);
        timeTv = (TextView) findViewById(R.id.detail_time);
        bodyWebView = (MessageWebView) findViewById(R.id.detail_body);
        bodyWebView.configure();

        AppComponent appComponent = ((LauncherApp) getApplication()).getAppComponent();
        // Not injected: each screen builds its own local store and a data source using the app
        // component's HTTP transport and JSON factory.
        mData = new EmailDataImpl(new EmailDataLocalImpl(this), appComponent.getHttpTransport(), appComponent.getJacksonFactory());
        mPresenter = new EmailDetailPresenterImpl(mData);
        // The account presenter gets its account name only in onFetchMailSuccess. That is why the
        // body fetch, which needs credentials, starts there and not here.
        mAccountPresenter = new GMailAccountPresenterImpl();
        // The view is attached before fetchMail, because the presenter drops results while no view
        // is attached.
        mPresenter.attachView(this);
        mPresenter.fetchMail(getIntent().getStringExtra(EXTRA_MAIL_ID));
    }

    @Override
    protected void onDestroy() {
        // The presenter's requests are tied to the detach. The body request belongs to this
        // activity, so it is disposed separately here.
        mPresenter.detachView(this);
        if (bodyDisposable != null) {
            bodyDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onFetchMailSuccess(Mail mail) {
        senderTv.setText(mail.from);
        subjectTv.setText(mail.subject);
        timeTv.setText(DateUtils.formatDateTime(this, mail.timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // Must run before fetchBody, because fetchBody asks getCredentials for this mail's
        // account.
        mAccountPresenter.setAccountName(mail.accountId);
        // Fire and forget: both status callbacks on this screen are empty, so success or failure
        // shows nothing.
        mPresenter.setEmailReadStatus(mail, true);
        fetchBody(mail);
    }

    /** Loads the raw mail and shows its HTML part, or else its text part. */
    private void fetchBody(Mail mail) {
        // subscribeOn moves the download and the map's parsing off the main thread. Only the
        // WebView load is switched back to the main thread.
        bodyDisposable = mData.getRawMailBody(getCredentials(), mail.id)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String raw) throws Exception {
                        // Gmail's raw text is base64url. The decoded bytes are a complete mail,
                        // headers included, which MimeMessage parses.
                        MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties()),
                                new ByteArrayInputStream(Base64.decode(raw, Base64.URL_SAFE)));
                        String body = getBody(message);
                        // A mail with no displayable part, such as one made only of attachments,
                        // shows a blank page instead of failing.
                        return body != null ? body : "";
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String body) throws Exception {
                        // With a null base URL the page loads as about:blank. The HTML arrives as
                        // a string, not fetched from a URL.
                        bodyWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The header stays on screen with an empty body. Unlike onFetchMailError,
                        // the screen is not closed.
                        Toast.makeText(getApplicationContext(), "Couldn't load this message", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns the HTML to display for a part, or null if it has none. Three rules apply:
     * attachments give null, HTML is returned as it is, and plain text is escaped into a wrapping
     * pre block. For multipart/alternative with plain then HTML, the plain body is taken first and
     * then replaced by the HTML. With HTML first, the later plain part does not replace it. Either
     * way the result is the HTML.
     */
    private static String getBody(Part part) throws MessagingException, IOException {
        // getDisposition can be null. equalsIgnoreCase(null) is false, so parts without a
        // disposition carry on to the type checks.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return null;
        }
        if (part.isMimeType("text/html")) {
            return (String) part.getContent();
        }
        if (part.isMimeType("text/plain")) {
            // htmlEncode escapes the HTML special characters, so the plain text shows literally.
            // pre-wrap keeps its line breaks but wraps long lines to the view's width.
            return "<pre style=\"white-space:pre-wrap\">" + TextUtils.htmlEncode((String) part.getContent()) + "</pre>";
        }
        String body = null;
        // Any other type, such as an image, falls through and returns null, so it is never chosen.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                String partBody = getBody(bodyPart);
                // The first child with a body wins, except that any later child that is itself
                // text/html replaces it. Among several HTML children, the last one wins.
                if (partBody != null && (body == null || bodyPart.isMimeType("text/html"))) {
                    body = partBody;
                }
            }
        }
        return body;
    }

    @Override
    public void onFetchMailError(Throwable error) {
        // Without the mail the screen has nothing to show, so it closes.
        Toast.makeText(getApplicationContext(), "Couldn't open this message", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Intentionally empty: marking the mail read has no visible effect on this screen.
     */
    @Override
    public void onChangeMailStatusSuccess(Mail mail, boolean read) {
    }

    @Override
    public void onChangeMailStatusError(Throwable error) {
    }

    @Override
    public GoogleAccountCredential getCredentials() {
        // Resolves to the account set in onFetchMailSuccess; before that it has no account name
        // from this screen.
        return mAccountPresenter.getCredentials();
    }
}
