/*
 * Runs EmailComposerActivity against a GmailStandIn mailbox signed in through MailTests.
 * READ_CONTACTS is granted and a provider under the contacts authority serves two fixed addresses.
 * Each test builds the activity from an intent, fills fields by view id and sends. sendAndWait
 * clicks send, then idles through Waits.until until the SENT folder grows and the success toast
 * shows, and returns the raw message. Attachments go through the result path: the attach button
 * starts a chooser with request code 203, and the test answers it with a file URI from the cache
 * directory.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.veldaren.rocketl.customcontent.email.composer.AttachmentView;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.GmailStandIn;

import static com.veldaren.rocketl.customcontent.email.MailTests.ACCOUNT;
import static com.veldaren.rocketl.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The composer: new mail with suggestions and attachments, reply, and the failure path. */
@RunWith(RobolectricTestRunner.class)
public class EmailComposerActivityTest {

    /** The phone's contacts: e-mail addresses only. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row has one value, so a
            // projection of any other width makes addRow throw IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"grace@example.net"});
            cursor.addRow(new Object[]{"alan@example.com"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used; the type and write methods return null or 0 and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private GmailStandIn mailbox;
    private EmailComposerActivity composer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The mailbox is set up before sign-in, and the tests read its folders.
        mailbox = MailTests.mailbox(app);
        MailTests.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers Contacts under com.android.contacts, so ContentResolver queries on that
        // authority reach it.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
    }

    private void start(Intent intent) {
        composer = Robolectric.buildActivity(EmailComposerActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, such as loading suggestions, before a test
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContactsAutoCompleteTextView field(int id) {
        return (ContactsAutoCompleteTextView) composer.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) composer.findViewById(id)).setText(text);
    }

    private void attach(File file) {
        composer.findViewById(R.id.composer_attach_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(203, chooser.requestCode);
        // Delivers the result for the chooser's own intent, with the file URI as the data, as a
        // picker would.
        shadowOf(composer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File file(String name, long size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of exactly that size without writing any bytes: 1024 for
            // notes.txt, 6 MiB for big.bin.
            out.setLength(size);
        }
        return file;
    }

    private String sendAndWait() throws Exception {
        // The size before the click; it is final so the anonymous Callable can read it.
        final int before = mailbox.raw("SENT").size();
        composer.findViewById(R.id.composer_send_button).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return mailbox.raw("SENT").size() > before && "Message Sent".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Index 0 is the message just sent, because each test sends into an empty SENT folder.
        return mailbox.raw("SENT").get(0);
    }

    @Test
    public void composesWithSuggestionsAndAnAttachmentAndSends() throws Exception {
        start(new Intent(app, EmailComposerActivity.class));
        assertEquals(ACCOUNT, ((TextView) composer.findViewById(R.id.componser_email_from_tv)).getText().toString());
        ListAdapter suggestions = field(R.id.componser_contact_actv).getAdapter();
        // Both provider rows become suggestions, in the order the cursor gave them.
        assertEquals(2, suggestions.getCount());
        assertEquals("grace@example.net", suggestions.getItem(0).toString());

        // a suggestion picked and an address typed; Cc shown and filled
        field(R.id.componser_contact_actv).addRecipient((com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient) suggestions.getItem(0));
        field(R.id.componser_contact_actv).append("ada@example.org");
        composer.findViewById(R.id.composer_ccbcc_button).performClick();
        assertEquals(View.VISIBLE, composer.findViewById(R.id.composer_cc_rv).getVisibility());
        type(R.id.componser_cc_contact_actv, "alan@example.com");
        type(R.id.componser_email_subject_et, "Plans");
        type(R.id.componser_email_body_et, "See the notes.");
        // A 1024-byte file, well under the size limit.
        attach(file("notes.txt", 1024));

        String raw = sendAndWait();
        assertTrue(raw, raw.contains("From: " + ACCOUNT));
        assertTrue(raw, raw.contains("To: grace@example.net, ada@example.org"));
        assertTrue(raw, raw.contains("Cc: alan@example.com"));
        assertTrue(raw, raw.contains("Subject: Plans"));
        assertTrue(raw, raw.contains("See the notes."));
        assertTrue(raw, raw.contains("filename=notes.txt"));
        // The attachment's file must be gone once the message is sent.
        assertFalse(((AttachmentView) composer.findViewById(R.id.composer_attachment_view)).getAttachments().get(0).getFile().exists());

        // The activity finishes within one simulated second after sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(composer.isFinishing());
    }

    @Test
    public void deniedContactsEndTheRequestAndTheFieldsAreInitialised() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        start(new Intent(app, EmailComposerActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(composer).getLastRequestedPermission();
        assertEquals(202, request.requestCode);
        composer.onRequestPermissionsResult(202, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means that denial started no second permission request.
        assertSame(request, shadowOf(composer).getLastRequestedPermission());
        // With contacts denied, the field is set up with no suggestions.
        assertEquals(0, field(R.id.componser_contact_actv).getAdapter().getCount());
    }

    @Test
    public void attachmentOverFiveMegabytesIsRefused() throws Exception {
        start(new Intent(app, EmailComposerActivity.class));
        // 6 MiB is refused with a toast, while exactly 5 MiB (5242880 bytes) is accepted, so only
        // the second file is listed.
        attach(file("big.bin", 6L * 1024 * 1024));
        assertEquals("Attachment is too large", ShadowToast.getTextOfLatestToast());
        attach(file("almost.bin", 5L * 1024 * 1024));
        AttachmentView attachments = (AttachmentView) composer.findViewById(R.id.composer_attachment_view);
        assertEquals(1, attachments.getAttachments().size());
        assertEquals("almost.bin", ((TextView) attachments.getChildAt(0)).getText().toString());
    }

    @Test
    public void replyPrefillsAndSendsWithThreadingHeaders() throws Exception {
        Mail mail = new Mail();
        // deliver stores the raw CRLF message and returns its id, which the reply later refers to.
        mail.id = mailbox.deliver("From: \"Doe, Jane\" <jane@doe.example>\r\nSubject: Lunch on Friday?\r\n"
                + "Message-ID: <lunch@example.org>\r\n\r\nShall we\r\ntry it?");
        mail.from = "\"Doe, Jane\" <jane@doe.example>"; // a comma in the quoted name: one recipient
        mail.subject = "Lunch on Friday?";
        mail.snippet = "Shall we\ntry it?";
        mail.headerMessageID = "<lunch@example.org>";
        mail.accountId = ACCOUNT;
        new EmailDataLocalImpl(app).saveEmail(mail);

        // The recipient is filled in asynchronously, so this waits until exactly one is selected.
        start(EmailComposerActivity.getReplyIntent(mail));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return field(R.id.componser_contact_actv).getSelected().size() == 1;
            }
        });
        assertEquals(mail.from, field(R.id.componser_contact_actv).getSelected().get(0).getValue());
        assertEquals("RE: Lunch on Friday?", ((EditText) composer.findViewById(R.id.componser_email_subject_et)).getText().toString());
        // Each snippet line is quoted with "> ", after two blank lines for the reply.
        assertEquals("\n\n> Shall we\n> try it?", ((EditText) composer.findViewById(R.id.componser_email_body_et)).getText().toString());

        String raw = sendAndWait();
        // Both threading headers take the original's Message-ID.
        assertTrue(raw, raw.contains("In-Reply-To: <lunch@example.org>"));
        assertTrue(raw, raw.contains("References: <lunch@example.org>"));
        assertTrue(raw, raw.contains("To: \"Doe, Jane\" <jane@doe.example>"));
    }

    @Test
    public void aSendErrorKeepsTheForm() throws Exception {
        start(new Intent(app, EmailComposerActivity.class));
        type(R.id.componser_email_subject_et, "Plans");
        // a malformed address fails here; no recipient at all is refused by Gmail
        for (String to : new String[]{"not an address@@", ""}) {
            // Reset so the wait below sees only the toast from this attempt.
            ShadowToast.reset();
            type(R.id.componser_contact_actv, to);
            composer.findViewById(R.id.composer_send_button).performClick();
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals("Couldn't send your message", ShadowToast.getTextOfLatestToast());
            // After a failure the form stays usable: send enabled, toolbar shown, subject kept,
            // activity not finishing.
            assertTrue(composer.findViewById(R.id.composer_send_button).isEnabled());
            assertEquals(View.VISIBLE, composer.findViewById(R.id.toolbar_buttons_ll).getVisibility());
            assertEquals("Plans", ((EditText) composer.findViewById(R.id.componser_email_subject_et)).getText().toString());
            assertFalse(composer.isFinishing());
        }
    }
}
