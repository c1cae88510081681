/*
 * Drives the email detail screen end to end in Robolectric. Each test first saves a mail that
 * GmailStandIn delivered into the local store, or leaves it out, and then opens
 * EmailDetailActivity for it. The first test waits for the HTML body and the read flag, both of
 * which arrive in the background, and then checks the reply intent. It also reopens the inbox page
 * to show that the local read flag outlives Gmail's UNREAD label. The second test shows that an id
 * absent from the store ends in a toast and a finishing activity.
 */
package com.veldaren.rocketl.customcontent.email;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import standin.GmailStandIn;

import static com.veldaren.rocketl.customcontent.email.MailTests.ACCOUNT;
import static com.veldaren.rocketl.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail screen: a stored mail, its body from Gmail, its read state, the reply. */
@RunWith(RobolectricTestRunner.class)
public class EmailDetailActivityTest {

    private Application app;
    private GmailStandIn mailbox;

    @Before
    public void setUp() throws Exception {
        // The application and mailbox are rebuilt before each test, so mails saved by one test are
        // not assumed by another.
        app = RuntimeEnvironment.getApplication();
        // MailTests.mailbox reseeds the mailbox and adds the account; signIn then grants
        // GET_ACCOUNTS and records that account as chosen.
        mailbox = MailTests.mailbox(app);
        MailTests.signIn(app);
    }

    @Test
    public void showsTheMailMarksItReadAndOffersReply() throws Exception {
        final Mail mail = new Mail();
        // deliver returns the message id that Gmail assigned. That id becomes the key in the local
        // store and is the one the detail screen fetches the body for.
        mail.id = mailbox.deliver("From: Ada Lovelace <ada@example.org>\r\nSubject: Lunch\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/alternative; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                + "See you Friday\r\n--b\r\nContent-Type: text/html\r\n\r\n<p>See you <b>Friday</b></p>\r\n--b--\r\n");
        mail.from = "Ada Lovelace <ada@example.org>";
        mail.subject = "Lunch";
        mail.accountId = ACCOUNT;
        // The detail screen reads the mail from the local store, not from Gmail, so it must be
        // saved before the activity is built.
        new EmailDataLocalImpl(app).saveEmail(mail);

        final Activity detail = Robolectric.buildActivity(EmailDetailActivity.class,
                EmailDetailActivity.getIntent(app, mail)).setup().get();
        final ShadowWebView body = shadowOf((android.webkit.WebView) detail.findViewById(R.id.detail_body));
        // The body loads asynchronously; polling until loadDataWithBaseURL has been called avoids
        // reading a null result.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return body.getLastLoadDataWithBaseURL() != null;
            }
        });
        // The message has a text/plain and a text/html part, and only the HTML part is expected in
        // the WebView.
        assertEquals("<p>See you <b>Friday</b></p>", body.getLastLoadDataWithBaseURL().data.trim());
        assertEquals("Lunch", ((TextView) detail.findViewById(R.id.detail_subject)).getText().toString());
        assertEquals(mail.from, ((TextView) detail.findViewById(R.id.detail_sender)).getText().toString());
        // marked read on its own background call
        until(new Callable<Boolean>() {
            public Boolean call() {
                // A new EmailDataLocalImpl is built on each poll so that every check reads the
                // current stored row.
                return new EmailDataLocalImpl(app).getEmail(mail.id).isRead();
            }
        });

        detail.findViewById(R.id.detail_reply_button).performClick();
        // Clicking starts the composer through the activity, so the intent is taken from the
        // detail activity's shadow.
        Intent reply = shadowOf(detail).getNextStartedActivity();
        assertEquals(EmailComposerActivity.class.getName(), reply.getComponent().getClassName());
        // The reply carries only the mail id under "extra_mail_reply", which the composer has to
        // resolve itself.
        assertEquals(mail.id, reply.getStringExtra("extra_mail_reply"));

        // the inbox, refreshed on return, keeps the mail read though Gmail still says unread
        Activity host = Robolectric.buildActivity(DummyInboxIconActivity.class).setup().get();
        // A fresh inbox page loads the full first page of 20 mails, and the saved mail is expected
        // at index 0.
        final InboxCustomContentView page = new InboxCustomContentView(host);
        host.setContentView(page);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return page.adapter.getItems().size() == 20;
            }
        });
        assertEquals(mail.id, page.adapter.getItems().get(0).id);
        assertTrue(page.adapter.getItems().get(0).read);
        // Gmail still labels the mail UNREAD, so the read flag at index 0 can only come from the
        // local store.
        assertTrue(mailbox.labels(mail.id).contains("UNREAD"));
    }

    @Test
    public void aMailMissingFromTheStoreClosesTheScreen() throws Exception {
        Mail mail = new Mail();
        // This id is never saved, so the screen's store lookup finds nothing.
        mail.id = "unknown";
        Activity detail = Robolectric.buildActivity(EmailDetailActivity.class, EmailDetailActivity.getIntent(app, mail)).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The toast appears after an asynchronous lookup, so the test waits for its text
                // instead of reading it at once.
                return "Couldn't open this message".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(detail.isFinishing());
    }
}
