/*
 * Screen for writing and sending a mail, either new or as a reply to a message whose id arrives as
 * an intent extra. The injected composer presenter fetches the referenced mail and does the
 * sending. This activity acts as its view: it hands back recipients, subject, body, attachments
 * and credentials through getters, and reacts to the success and error callbacks. A separate
 * account presenter holds the sending account, which starts from the default shared preferences
 * and can be changed through an account chooser. Activity results are split by request code: 203
 * adds a file attachment, and every other code goes to the account presenter.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xdev.messenger.plus.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.email.composer.contacts.EmailContactsController;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.util.FileUtils;
import com.veldaren.rocketl.util.PathUtil;
import com.veldaren.rocketl.util.Utils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.inject.Inject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity to create a new Message
 */
public class EmailComposerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, ComposerContract.ComposerView, GMailAccountContract.GMailAccountView {

    /**
     * Null until the injection step in onCreate runs; it is package-visible so the injector can
     * assign it directly.
     */
    @Inject
    ComposerContract.ComposerPresenter mPresenter;

    AttachmentView attachmentView;
    ContactsAutoCompleteTextView ccContactTextView;
    ContactsAutoCompleteTextView bccContactTextView;
    ContactsAutoCompleteTextView toContactTextView;
    TextView fromTextView;
    EditText subjectEditText;
    EditText bodyEditText;
    ProgressBar progressBar;
    ImageButton ccBccButton;
    View buttonsLayout;
    ImageButton sendButton;
    ImageButton attachButton;
    /**
     * Last Intent given to onActivityResult. It is kept so that getAccountRequestResult can read
     * the chosen account name after the result has been forwarded to the account presenter.
     */
    private Intent activityResultIntent;


    /**
     * Created in initializeAccount, so it can only be used once onCreate has run.
     */
    GMailAccountContract.GMailAccountPresenter mAccountDelegate;


    /**
     * The reply extra is added only for a non-null mail with a non-empty id, so a null argument
     * yields a plain compose intent.
     */
    public static Intent getReplyIntent(Mail inReplyOf) {

        Intent intent = new Intent(LauncherApp.application, EmailComposerActivity.class);

        if (inReplyOf != null && !TextUtils.isEmpty(inReplyOf.id)) {

            intent.putExtra("extra_mail_reply", inReplyOf.id);
        }

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity");
        super.onCreate(savedInstanceState);

        // Must run before attachView below, because mPresenter is still null until injection fills
        // it.
        DaggerEmailComposerComponent.builder()
                .appComponent(((LauncherApp)getApplication()).getAppComponent())
                .build()
                .inject(this);

        mPresenter.attachView(this);

        Intent intent = getIntent();
        if (intent != null) {

            String referencedId = intent.getStringExtra("extra_mail_reply");
            // For a new message the extra is absent and null is passed on unchanged; a reply's
            // content arrives later through onFetchReferencedMailSuccess.
            mPresenter.fetchReferencedMail(referencedId);

        }

        setContentView(R.layout.activity_email_composer);

        attachmentView = (AttachmentView) findViewById(R.id.composer_attachment_view);
        toContactTextView = (ContactsAutoCompleteTextView) findViewById(R.id.componser_contact_actv);
        ccContactTextView = (ContactsAutoCompleteTextView) findViewById(R.id.componser_cc_contact_actv);
        bccContactTextView = (ContactsAutoCompleteTextView) findViewById(R.id.componser_bcc_contact_actv);
        fromTextView = (TextView) findViewById(R.id.componser_email_from_tv);
        subjectEditText = (EditText) findViewById(R.id.componser_email_subject_et);
        bodyEditText = (EditText) findViewById(R.id.componser_email_body_et);
        progressBar = (ProgressBar) findViewById(R.id.composer_progress_bar);


        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.composer_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // cc/bcc loading
        ccBccButton = (ImageButton) this.findViewById(R.id.composer_ccbcc_button);
        ccBccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reveals both the cc and bcc rows at once, then hides this button, so it acts a
                // single time per screen.
                Utils.trackEvent("inbox_composer_ccbcc_clicked", EmailComposerActivity.this);
                View ccContainer = findViewById(R.id.composer_cc_rv);
                View bccContainer = findViewById(R.id.composer_bcc_rv);
                ccContainer.setVisibility(View.VISIBLE);
                bccContainer.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }
        });


        buttonsLayout = this.findViewById(R.id.toolbar_buttons_ll);
        // setup send button
        sendButton = (ImageButton) this.findViewById(R.id.composer_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.trackEvent("inbox_composer_send_clicked", EmailComposerActivity.this);
                // Disabled to stop a second send while one is running; onSendMailSuccess and the
                // non-auth branch of onSendMailError turn it back on.
                v.setEnabled(false);
                sendMessage();
            }
        });


        // setup attach button
        attachButton = (ImageButton) this.findViewById(R.id.composer_attach_btn);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showFileChooser();
            }
        });


        // Load contact suggestions, asking for the permission first if needed.

        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {

            // READ_CONTACTS is already held, so suggestions load right away; otherwise the fields
            // are set up in onRequestPermissionsResult.
            initializeContacts();

        } else {

            requestContactPerm();

        }


        // Runs after the views are bound, because it writes the account name into fromTextView.
        initializeAccount();

        Utils.trackEvent("inbox_composer_shown", this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The presenter was already attached in onCreate; this attaches it again whenever the
        // window returns. It is paired with detachView below.
        mPresenter.attachView(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mPresenter.detachView();
    }

    /**
     * Swaps the toolbar buttons for the progress bar, then lets the presenter send; the presenter
     * reads the message back through the getters below.
     */
    private void sendMessage() {
        buttonsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        mPresenter.sendMail();

    }

    private void initializeContacts() {

        final Context activity = this;

        EmailContactsController contactsController = new EmailContactsController(this);

        // Both outcomes initialize all three recipient fields. On error an empty suggestion list
        // is used, so typed addresses still work.
        contactsController.getContacts(new EmailContactsController.Callback() {
            @Override
            public void onSuccess(List<Recipient> recipient) {
                toContactTextView.initialize(activity, recipient);
                ccContactTextView.initialize(activity, recipient);
                bccContactTextView.initialize(activity, recipient);
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                List<Recipient> recipient = new ArrayList<Recipient>();
                toContactTextView.initialize(activity, recipient);
                ccContactTextView.initialize(activity, recipient);
                bccContactTextView.initialize(activity, recipient);

            }
        });

    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity");
        super.onResume();

    }

    /**
     * Prefills the form as a reply: recipient, an RE: subject and the quoted snippet.
     */
    void setReferencedMail(Mail mail) {

        Utils.trackEvent("inbox_composer_message_referenced", this);

        String email;

        // A Reply-To header takes priority over From whenever it is non-empty.
        if ( TextUtils.isEmpty(mail.headerReplyTo)) {

            email = mail.from;

        } else {

            email = mail.headerReplyTo;

        }

        // find() only checks that an address occurs somewhere in the string. The whole string,
        // such as a display name with the address, is then stored as the Recipient.
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);

        if(matcher.find()) {

            toContactTextView.addRecipient(new Recipient(email));
        }

        subjectEditText.setText(String.format("RE: %s", mail.subject));

        if (!TextUtils.isEmpty(mail.snippet)) {
            // The multiline anchor prefixes every line, so "hi\nyo" becomes "> hi\n> yo". The
            // colour span then runs from index 2, after the two leading newlines, up to
            // replyText.length() + 2, which is the end of the buffer.
            String replyText = mail.snippet.replaceAll("(?m)^", "> ");
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("\n\n");
            ssb.append(replyText);
            // colour the quoted text, which starts after the two leading newlines
            ssb.setSpan(
                    new ForegroundColorSpan(
                            Color.parseColor("#BA55D3")
                    ),
                    2,
                    replyText.length() + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            bodyEditText.setText(ssb);
            // Puts the cursor above the quote, on the blank lines where the reply is typed.
            bodyEditText.setSelection(0);
        }
    }



    /**
     * Each getter reads the live widget state at the moment the presenter asks for it.
     */
    @Override
    public List<Recipient> getToRecipients() {
        return toContactTextView.getSelected();
    }

    @Override
    public List<Recipient> getCcRecipients() {
        return ccContactTextView.getSelected();
    }

    @Override
    public List<Recipient> getBccRecipients() {
        return bccContactTextView.getSelected();
    }

    @Override
    public String getSubject() {
        return subjectEditText.getText().toString();
    }

    @Override
    public String getBody() {
        return bodyEditText.getText().toString();
    }

    @Override
    public List<Attachment> getAttachments() {
        return attachmentView.getAttachments();
    }

    /**
     * Credentials come from the account presenter, so they follow whichever account was last set
     * on it.
     */
    @Override
    public GoogleAccountCredential getCredentials() {

        return mAccountDelegate.getCredentials();
    }

    private void initializeAccount() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Null if no account name has been stored yet; that null is passed to the delegate and the
        // From field unchanged.
        String accountName = settings.getString("accountName", null);

        mAccountDelegate = new GMailAccountPresenterImpl(this, accountName);

        updateFromAccount(accountName);

        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShowAccountChooser();
            }
        });




    }

    /**
     * Keeps the delegate and the visible From text on the same account.
     */
    private void updateFromAccount(String accountName) {

        mAccountDelegate.setAccountName(accountName);

        fromTextView.setText(accountName);

    }


    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Stored before dispatch, because the account presenter reads the account name back
        // through getAccountRequestResult while handling the result.
        this.activityResultIntent = data;

        // 203 is the request code used by showFileChooser.
        if (requestCode == 203) {

            if (resultCode == EmailComposerActivity.RESULT_OK) {

                Uri uri = data.getData();

                if (uri != null) {
                    Log.d("EmailComposer","File Uri: " + uri.toString());

                    addAttachment(uri);
                }

            }
        } else {
            // Codes 1000 (account chooser) and 1001 (auth recovery), and any others, reach the
            // account presenter with only the result code.
            mAccountDelegate.onActivityResult(requestCode, resultCode);
        }



    }

    @Override
    public String getAccountRequestResult() {

        // Reads from the Intent saved in onActivityResult, so it reflects only the most recent
        // result.
        return activityResultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    }



    /**
     * Builds an Attachment from a picked content URI. The extension comes from the URI, and the
     * original name is set only when a file path can be resolved. The file itself is a copy made
     * by FileUtils.
     */
    private void addAttachment(Uri uri) {

        try {

            Attachment attachment = new Attachment();


            attachment.setExtension(FileUtils.getExtension(this, uri));

            String path = PathUtil.getPath(this,uri);

            if(path != null) {

                File file = new File(path);

                attachment.setOgName(file.getName());
            }

            // This copy is the file that gets attached and later deleted after sending.
            File file = FileUtils.getControlledCopy(this, uri);

            // Integer division truncates. A 5.9 MB file gives 5 and is accepted, while a 6 MB file
            // gives 6 and is rejected with a toast.
            if(file != null && file.length()/1024/1024 > 5) {
                Toast.makeText(getApplicationContext(), "Attachment is too large", Toast.LENGTH_SHORT).show();
            } else {
                attachment.setFile(file);

                // A null copy means nothing could be read from the URI, so the user gets the
                // failure toast instead of an entry.
                if (file != null) {
                    Log.d("EmailComposer", file.getAbsolutePath());
                    attachmentView.addAttachment(attachment);

                    Utils.trackEvent("inbox_composer_attachment_added", this);

                } else {

                    Toast.makeText(getApplicationContext(), "Your file couldn't be attached", Toast.LENGTH_SHORT).show();

                }
            }
        } catch (URISyntaxException e) {

            // A URI conversion failure is reported with the same message as a failed copy.
            Toast.makeText(getApplicationContext(), "Your file couldn't be attached", Toast.LENGTH_SHORT).show();

            e.printStackTrace();
        }

    }

    private void requestContactPerm() {

        Utils.trackEvent("inbox_composer_contact_perm_requested", this);

        // 202 is the code that onRequestPermissionsResult checks for.
        EasyPermissions.requestPermissions(this, "We need access to your contacts to suggest people from your address book",
                202, Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 202) {
            // Only the first result is checked, since exactly one permission was requested under
            // this code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Utils.trackEvent("inbox_composer_contact_perm_granted", this);
                initializeContacts();
            } else {
                // Denied: no suggestions, but the fields still accept typed addresses.
                List<Recipient> recipient = new ArrayList<Recipient>();
                // Denied: no suggestions, but the fields still accept typed addresses.
                toContactTextView.initialize(this, recipient);
                ccContactTextView.initialize(this, recipient);
                bccContactTextView.initialize(this, recipient);
            }
        }
    }


    private void showFileChooser() {

        // Any MIME type is allowed. CATEGORY_OPENABLE limits the picker to content that can be
        // opened as a stream, which the copy step needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // The result comes back to onActivityResult under request code 203.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Attach"),
                    203);
        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Restores the toolbar, deletes the local attachment copies, shows a toast and closes the
     * screen one second later.
     */
    @Override
    public void onSendMailSuccess(Message message) {

        Utils.trackEvent("inbox_composer_message_sent", this);

        sendButton.setEnabled(true);
        buttonsLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // delete the cached attachment copies
        List<Attachment> fileList = attachmentView.getAttachments();


        if (fileList != null && !fileList.isEmpty()) {

            for ( int i = 0; i < fileList.size(); i++) {
                Attachment att = fileList.get(i);

                File file = att.getFile();
                // These are the copies made in addAttachment, not the files the user picked.
                file.delete();

            }
        }
        Toast.makeText(getApplicationContext(), "Message Sent", Toast.LENGTH_SHORT).show();
        // The view is used only to post the delayed finish onto the UI thread after 1000 ms.
        toContactTextView.postDelayed(new Runnable() {
            @Override
            public void run() {

                finish();

            }
        }, 1000);
    }

    @Override
    public void onSendMailError(Throwable t) {

        // Launches the recovery screen under code 1001, and its result goes to the account
        // presenter. In this branch the progress bar stays shown and the send button stays
        // disabled.
        if (t instanceof UserRecoverableAuthIOException) {

            startActivityForResult(((UserRecoverableAuthIOException)t).getIntent(), 1001);

        } else {

            Utils.trackEvent("inbox_composer_message_error", this);

            // Any other error restores the toolbar, so the user can edit the message and send
            // again.
            Toast.makeText(getApplicationContext(), "Couldn't send your message", Toast.LENGTH_SHORT).show();


            sendButton.setEnabled(true);
            buttonsLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    public void onFetchReferencedMailSuccess(Mail mail) {
        setReferencedMail(mail);
    }

    /**
     * A failed fetch leaves the form blank, as for a new message.
     */
    @Override
    public void onFetchReferencedMailError(Throwable t) {

    }

    /**
     * Updates the delegate and the From field; the choice is not written back to shared
     * preferences here.
     */
    @Override
    public void onAccountPicked(String accountName) {

        mAccountDelegate.setAccountName(accountName);
        fromTextView.setText(accountName);

    }


    @Override
    public void onAccountPermissionGranted() {

    }

    @Override
    public void onPlayServicesAvailable() {

    }

    /**
     * Sends again with the form's current content, hiding the buttons again through sendMessage.
     */
    @Override
    public void onAccountAuthorized() {

        sendMessage();
    }

    @Override
    public boolean hasAccountPermissions() {

        // Account checks use GET_ACCOUNTS, which is separate from the contacts permission handled
        // with code 202.
        return EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS);

    }

    @Override
    public void doRequestAccountPermission() {

        // Asked for under request code 1003.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1003);

    }

    @Override
    public void doShowAccountChooser() {
        // The chooser's result returns under code 1000 and goes to the account presenter.
        Intent intent = mAccountDelegate.getCredentials().newChooseAccountIntent();
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity");
        super.onStart();
    }
}
