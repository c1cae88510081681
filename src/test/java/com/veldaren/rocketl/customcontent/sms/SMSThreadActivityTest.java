/*
 * Runs SMSThreadActivity under Robolectric against an in-memory telephony and contacts provider,
 * and checks the thread screen from loading to sending. setUp registers the provider and a binder
 * for the "isms" service, then seeds one thread of twenty messages with a single contact. Each
 * test opens the activity through open(), with or without a thread extra, waits for the
 * controller's message list to reach an exact size, then inspects views, the sends SmsManager
 * recorded, and toasts. send() clicks the reply button and returns the recorded send, and
 * sentResult() fires that send's first sent PendingIntent with a chosen result code. finishLoading
 * runs after every test so that no page query is still running once the provider is gone.
 */
package com.veldaren.rocketl.customcontent.sms;

import com.veldaren.rocketl.Waits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.internal.telephony.ISms;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.xdev.messenger.plus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** The thread screen: showing a thread, replying, a new conversation, incoming and rejected SMS. */
@RunWith(RobolectricTestRunner.class)
public class SMSThreadActivityTest {
    /**
     * Serves as the contact's number, as canonical address 7 and as the address of the seeded
     * messages; tests compare SmsManager's destination address against it.
     */
    static final String ADA = "+15551230001";
    /**
     * Read once when the class loads, so every seeded date is a fixed offset from one instant:
     * message i is dated NOW - 3600000 + i * 60000, which puts message 1 fifty-nine minutes back
     * and message 20 forty minutes back, while rows added at NOW are newer than all of them.
     */
    static final long NOW = System.currentTimeMillis();

    Application app;
    TelephonyTestProvider provider;
    /**
     * Kept so that a test can drive the activity's lifecycle directly, as the pause, stop, restart
     * and resume sequence does.
     */
    ActivityController<SMSThreadActivity> controller;
    SMSThreadActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.startFor(app);
        // Every test creates a fresh provider instance, so the rows seeded below are the only data
        // that queries can see.
        provider = TelephonyTestProvider.register();
        // the device's SMS service, which SmsManager asks for the subscription to send from
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // Clears the multipart send recorded by the shadow, so the null check in the permission
        // test reflects only that test's own clicks.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // A phone row for the contact's number lets the name lookup succeed, which is where the
        // header's name comes from.
        provider.contact(11, "Ada Lovelace", ADA);
        // canonical address 1 is another number: thread 1's recipient is canonical address 7
        provider.address(1, "+15559990000");
        provider.address(7, ADA);
        // The recipient_ids value "7" resolves through canonical address 7 to the contact's
        // number.
        provider.thread(1, "7", "Message 20", NOW - 60000);
        // Seeds twenty messages in thread 1: even i are type 2 (sent) and odd i are type 1
        // (received), and each is one minute newer than the last, so message 20 is the newest.
        for (int i = 1; i <= 20; i++) {
            // message 18 has no address: it is skipped and the page goes on
            provider.sms(i, 1, i == 18 ? null : ADA, "Message " + i, NOW - 3600000 + i * 60000, i % 2 == 0 ? 2 : 1);
        }
    }

    /** Lets the last page load finish, so it does not query after the test's provider is gone. */
    @After
    public void finishLoading() throws Exception {
        if (activity != null) {
            Waits.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The task is null until the first page load starts, which the check below
                    // also accepts as finished.
                    AsyncTask task = activity.smsThreadController.smsModel.threadPageAsyncTask;
                    return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
                }
            });
        }
    }

    /**
     * Builds the Parcelable extra for thread 1 in the shape the inbox passes it on.
     */
    SMSThread thread1() {
        SMSThread thread = new SMSThread();
        thread.setId("1");
        thread.setAddress(ADA);
        thread.setContactName("Ada Lovelace");
        thread.setMsg("Message 20");
        thread.setTime(NOW - 60000);
        return thread;
    }

    void open(SMSThread thread) {
        Intent intent = new Intent(app, SMSThreadActivity.class);
        if (thread != null) {
            intent.putExtra("thread", thread);
        }
        // setup() takes the activity through create, start, resume and visible before the test
        // reads any views.
        controller = Robolectric.buildActivity(SMSThreadActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * The size has to match exactly, so the wait also fails if more rows load than expected.
     */
    void waitForMessages(final int count) throws Exception {
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.smsThreadController.messages.size() == count;
            }
        });
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends text from the reply box and returns what SmsManager was given. */
    ShadowSmsManager.TextMultipartParams send(String text) {
        ((EditText) activity.findViewById(R.id.sms_reply_et)).setText(text);
        activity.findViewById(R.id.sms_reply_send_btn).performClick();
        // Drains the main looper so that the work posted by the click, including the SmsManager
        // call, has run before the recorded send is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when nothing was sent, for example while a permission request is still
        // pending.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** A text longer than one SMS: it is sent in two parts. */
    String longText() {
        // Thirty words: word0 to word9 are six characters each (60) and word10 to word29 are seven
        // each (140), 200 characters in total. That is over the 160-character GSM limit for a
        // single SMS, so SmsManager splits it into two parts.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longText.append("word").append(i).append(' ');
        }
        return longText.toString();
    }

    void sentResult(ShadowSmsManager.TextMultipartParams params, int resultCode) throws Exception {
        // Only the first part's PendingIntent is fired, even for two-part sends. The result code
        // reaches the receiver as its result code, and no fill-in intent is added.
        params.getSentIntents().get(0).send(app, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsHeaderAndNewestFifteenAtBottom() throws Exception {
        open(thread1());
        assertEquals("Ada Lovelace", text(R.id.sms_thread_name_tv));
        // The address line shows the number formatted for the default locale's country, not the
        // raw string.
        assertEquals(PhoneNumberUtils.formatNumber(ADA, Locale.getDefault().getCountry()), text(R.id.sms_thread_address_tv));
        // no photo can be read, so the avatar is the name's letter
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.avatar.getDrawable() instanceof TextDrawable;
            }
        });
        // The first page reads the 15 newest rows, messages 20 down to 6. Message 18 has a null
        // address and is dropped, which leaves 14, so index 2 is message 17 and index 13 is
        // message 6.
        waitForMessages(14);
        assertEquals("Message 20", activity.smsThreadController.messages.get(0).getMsg());
        assertEquals("Message 17", activity.smsThreadController.messages.get(2).getMsg());
        assertEquals("Message 6", activity.smsThreadController.messages.get(13).getMsg());
        // position 0, the newest, is drawn below the older ones
        View newest = activity.rv.getLayoutManager().findViewByPosition(0);
        View older = activity.rv.getLayoutManager().findViewByPosition(1);
        // A larger top means the row sits lower on screen, so the list is laid out in reverse.
        assertTrue(newest.getTop() > older.getTop());
        assertEquals("Message 20", ((TextView) newest.findViewById(R.id.sms_thread_msg_body_tv)).getText().toString());
    }

    @Test
    public void threadWithoutAddressOrWithAnEmptyNameOpens() throws Exception {
        // A thread with an empty address and a null contact name must still open and load its
        // messages.
        SMSThread noAddress = thread1();
        noAddress.setAddress("");
        noAddress.setContactName(null);
        open(noAddress);
        // With no name and no address, the name line is an empty string.
        assertEquals("", text(R.id.sms_thread_name_tv));
        waitForMessages(14);
        SMSThread emptyName = thread1();
        emptyName.setContactName("");
        // This reopens the screen with an empty, but not null, contact name; the address line must
        // remain visible.
        open(emptyName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sms_thread_address_tv).getVisibility());
    }

    @Test
    public void pagesOlderMessagesUntilAnEmptyPage() throws Exception {
        open(thread1());
        waitForMessages(14);
        // After the first page of 14 rows, the controller does not yet report that everything is
        // loaded.
        assertFalse(activity.smsThreadController.hasLoadedAllItems());
        // Scrolling to the last loaded position is what triggers the next page.
        activity.rv.scrollToPosition(13);
        // the second page starts after the 15 rows the first one read, skipped message 18 included
        waitForMessages(19);
        // The second page adds messages 5 to 1, so index 14, the first new row, is message 5 and
        // the total is 19.
        assertEquals("Message 5", activity.smsThreadController.messages.get(14).getMsg());
        // Scrolling to the end again requests another page. It comes back empty, which marks
        // everything loaded and adds no rows.
        activity.rv.scrollToPosition(18);
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.smsThreadController.hasLoadedAllItems();
            }
        });
        assertEquals(19, activity.smsThreadController.messages.size());
    }

    @Test
    public void replySendsShowsSpinnerAndReloadsOnSent() throws Exception {
        // Granting SEND_SMS and READ_PHONE_STATE beforehand means the click sends at once instead
        // of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        open(thread1());
        waitForMessages(14);
        ShadowSmsManager.TextMultipartParams params = send("Hello Ada");
        assertEquals(ADA, params.getDestinationAddress());
        assertEquals("Hello Ada", params.getParts().get(0));
        // The sent PendingIntent wraps a broadcast with the app's own SMS_SENT action, which is
        // how the send result gets back to the screen.
        assertEquals("com.xdev.messenger.plus.action.SMS_SENT", shadowOf(params.getSentIntents().get(0)).getSavedIntent().getAction());
        // The reply box is cleared as soon as the message is sent.
        assertEquals("", text(R.id.sms_reply_et));
        // Before any result arrives, the pending message sits at position 0 with its progress
        // spinner showing.
        View row = activity.rv.getLayoutManager().findViewByPosition(0);
        assertEquals("Hello Ada", ((TextView) row.findViewById(R.id.sms_thread_msg_body_tv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.sms_thread_progress).getVisibility());

        // the system stores the sent message; the sent result reloads the thread
        provider.sms(21, 1, ADA, "Hello Ada", NOW, 2);
        // RESULT_OK reloads the thread. The 15 newest rows are now 21 down to 7, and dropping
        // message 18 leaves 14 again, so the pending row is replaced rather than added to.
        sentResult(params, Activity.RESULT_OK);
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row reloaded from the provider is type 2, so it reports the sent state.
                return activity.smsThreadController.messages.get(0).isSentState();
            }
        });
        assertEquals("Hello Ada", activity.smsThreadController.messages.get(0).getMsg());
        assertEquals(14, activity.smsThreadController.messages.size());
    }

    @Test
    public void longReplyIsSentInPartsAndFailureShowsToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        open(thread1());
        waitForMessages(14);
        // left and come back to: the send result is still handled once
        controller.pause().stop().restart().resume();
        // longText() yields 200 characters, so the send is split into two parts, each with its own
        // sent intent.
        ShadowSmsManager.TextMultipartParams params = send(longText());
        assertEquals(2, params.getParts().size());
        assertEquals(2, params.getSentIntents().size());
        // While the send is pending, the list grows from the 14 loaded rows to 16.
        assertEquals(16, activity.smsThreadController.messages.size());

        // A generic failure code on the first part's intent shows the failure toast.
        sentResult(params, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("Your message couldn't be sent", ShadowToast.getTextOfLatestToast());
        // Exactly one toast appears despite the restart cycle, so the result receiver was not
        // registered twice.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void replyWithoutPermissionAsksAndSendsOnGrant() throws Exception {
        // No permissions are granted here, so the send click must ask for them first.
        open(thread1());
        waitForMessages(14);
        send("Hi");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits of the request code are compared.
        assertEquals(113, request.requestCode & 0xffff);
        // While the request is pending, nothing reaches SmsManager.
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // phone state denied for good: no new request, only a toast
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // In the results, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so READ_PHONE_STATE
        // is refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        // assertSame shows that no new request was made after the refusal.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Your permission to send threads is required to continue", ShadowToast.getTextOfLatestToast());
        // a new screen asks again
        open(thread1());
        waitForMessages(14);
        // A freshly opened screen asks for the permissions again when its send is clicked.
        send("Hi");
        request = shadowOf(activity).getLastRequestedPermission();

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // With both permissions granted, the held text is sent without another click.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertEquals("Hi", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test
    public void newConversationPicksContactSendsAndShowsTheNewThread() throws Exception {
        // READ_CONTACTS is needed as well, because the recipient box suggests numbers from
        // contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        open(null);
        // With no thread and no recipient, the empty state shows and the reply input stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_recipient_empty_state).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sms_input_layout).getVisibility());
        final ContactsAutoCompleteTextView to = (ContactsAutoCompleteTextView) activity.findViewById(R.id.contactsAutoCompleteTextView);
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The suggestion adapter is filled asynchronously; it ends with a single entry,
                // the seeded contact's number.
                return to.getAdapter() != null && to.getAdapter().getCount() == 1;
            }
        });
        assertEquals(ADA, to.getAdapter().getItem(0).toString());
        // The image button switches the recipient box to phone-number input.
        activity.findViewById(R.id.imageButton).performClick();
        assertEquals(InputType.TYPE_CLASS_PHONE, to.getInputType());

        // The trailing ", " completes a recipient token. That shows the reply input and hides the
        // empty state.
        to.setText(ADA + ", ");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sms_input_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_recipient_empty_state).getVisibility());
        ShadowSmsManager.TextMultipartParams params = send(longText());
        assertEquals(ADA, params.getDestinationAddress());
        assertEquals(2, params.getParts().size());

        // the system files the sent message, its parts joined in one row, in a new thread whose
        // recipient is canonical address 7
        provider.thread(3, "7", longText(), NOW);
        provider.sms(40, 3, ADA, longText(), NOW, 2);
        sentResult(params, Activity.RESULT_OK);
        // Idling for two seconds lets the delayed work that looks up the new thread run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The screen switches to thread 3: the header shows the contact's name, the recipient
        // picker is hidden, and its one message loads.
        assertEquals("3", activity.opened.getId());
        assertEquals("Ada Lovelace", text(R.id.sms_thread_name_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.sms_thread_recipient).getVisibility());
        waitForMessages(1);
    }

    @Test
    public void newConversationClosesWhenNoThreadHoldsTheSentMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        open(null);
        ((TextView) activity.findViewById(R.id.contactsAutoCompleteTextView)).setText("+15550001111, ");
        // No thread in the provider holds a message for this number, so the lookup after a
        // successful send finds nothing.
        ShadowSmsManager.TextMultipartParams params = send("Lost");
        sentResult(params, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // When that lookup fails, the activity finishes instead of showing an empty thread.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void incomingSmsReloadsTheOpenThreadAndRejectedShowsToast() throws Exception {
        // The polling service is created and its binder is registered, so the activity's
        // bindService connects to it within Robolectric.
        SMSPollingService service = Robolectric.setupService(SMSPollingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SMSPollingService.class), service.onBind(null));
        open(thread1());
        waitForMessages(14);
        // Message 22 is dated NOW, newer than every seeded row, so after a reload it becomes
        // position 0.
        provider.sms(22, 1, ADA, "Incoming", NOW, 1);
        // Only the broadcast is sent here; the new row has to be picked up by the reload the
        // broadcast causes.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Incoming".equals(activity.smsThreadController.messages.get(0).getMsg());
            }
        });

        // An SMS_REJECTED broadcast shows the delivery-failure toast.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_REJECTED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your Message couldn't be delivered", ShadowToast.getTextOfLatestToast());
    }
}
