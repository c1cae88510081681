/*
 * Shows one SMS conversation, or a new-conversation screen when the launching intent has no
 * "thread" extra. The message list lives in SMSThreadController, and ThreadAdapter reads it
 * directly. The controller pages messages in, while this activity inserts outgoing messages itself
 * and notifies the adapter. The reply fragment asks onSendClick for recipients and reports
 * outgoing parts through onSending, and the recipient fragment reports onRecipientsChanged. The
 * bound SMSPollingService reports received and rejected messages, and each report reloads the
 * first page. After a successful send in new-conversation mode, SMSSentReceiver looks up the
 * created thread and switches the screen to it through setOpenedMessage.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.paginate.Paginate;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMSThreadActivity extends AppCompatActivity implements SMSPollingService.Callback, SMSRecipientFragment.OnSMSRecipientListener, SMSReplyFragment.OnSMSReplyFragmentActionListener {
    Toolbar toolbar;
    ImageView avatar;
    TextView toolbarNameTv;
    TextView toolbarAddressTv;
    TextView recipientEmptyState;
    RecyclerView rv;
    public ThreadAdapter adapter;
    SMSThreadController smsThreadController;
    SMSPollingService smsPollingService;
    private ServiceConnection serviceConnection;
    SMSSentReceiver sentReceiver = new SMSSentReceiver();
    /**
     * The thread on screen, where null means new-conversation mode. ThreadAdapter and
     * SMSThreadController read this field directly, and SMSSentReceiver sets it once a newly
     * created thread is found.
     */
    SMSThread opened = null;
    /**
     * Parts of the last send, set by onSending. A failed send in new-conversation mode replaces it
     * with an empty list, so a delayed lookup that runs later finds nothing and does nothing.
     */
    private List<SMSMessage> sentMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_thread);
        toolbar = (Toolbar) findViewById(R.id.sms_thread_toolbar);
        avatar = (ImageView) findViewById(R.id.sms_thread_iv);
        toolbarNameTv = (TextView) findViewById(R.id.sms_thread_name_tv);
        toolbarAddressTv = (TextView) findViewById(R.id.sms_thread_address_tv);
        recipientEmptyState = (TextView) findViewById(R.id.no_recipient_empty_state);
        rv = (RecyclerView) findViewById(R.id.sms_thread_rv);

        Intent i = getIntent();
        // Only a missing intent closes the screen. An intent without the extra still opens, in
        // new-conversation mode.
        if (i == null) {
            finish();
            return;
        }
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reverse layout puts adapter position 0 at the bottom. The controller list is
        // newest-first, so the newest message sits next to the input, and scrollToPosition(0)
        // brings it into view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        rv.setLayoutManager(layoutManager);
        adapter = new ThreadAdapter(this);
        rv.setAdapter(adapter);

        opened = i.getParcelableExtra("thread");
        // The controller must exist before the adapter binds or counts rows, because ThreadAdapter
        // reaches its list through this field. With no opened thread, loadFirstPage fetches
        // nothing, so a new conversation starts empty.
        smsThreadController = new SMSThreadController(this);
        smsThreadController.loadFirstPage();

        if (opened == null) {
            // The recipient picker is added only in new-conversation mode. commitAllowingStateLoss
            // lets the commit go through even after the activity has saved its state.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment f = new SMSRecipientFragment();
            ft.replace(R.id.sms_thread_recipient, f, "recipient_fragment");
            ft.commitAllowingStateLoss();

            // The reply fragment is added now, under the tag that onRecipientsChanged looks for,
            // but its container stays hidden until recipients are chosen.
            FragmentTransaction replyTransaction = getSupportFragmentManager().beginTransaction();
            SMSReplyFragment fragment = new SMSReplyFragment();
            replyTransaction.replace(R.id.sms_input_layout, fragment, "reply_fragment");
            replyTransaction.commitAllowingStateLoss();
            View inputView = findViewById(R.id.sms_input_layout);
            inputView.setVisibility(View.GONE);
            findViewById(R.id.thread_info_container).setVisibility(View.GONE);
            toolbar.setTitle("New Conversation");
            toolbar.setTitleTextColor(Color.WHITE);
            toolbarNameTv.setVisibility(View.GONE);
            toolbarAddressTv.setVisibility(View.GONE);
            recipientEmptyState.setVisibility(View.VISIBLE);


        } else {
            FragmentTransaction replyTransaction = getSupportFragmentManager().beginTransaction();
            SMSReplyFragment fragment = new SMSReplyFragment();
            replyTransaction.replace(R.id.sms_input_layout, fragment, "reply_fragment");
            replyTransaction.commitAllowingStateLoss();
            // Thread mode: this call fills the toolbar and avatar and attaches pagination.
            setOpenedMessage();
        }

        bindToService();
        // Send results arrive as broadcasts on this action. They are handled by SMSSentReceiver,
        // registered once for the screen's life and unregistered in onDestroy.
        registerReceiver(sentReceiver, new IntentFilter("com.xdev.messenger.plus.action.SMS_SENT"));
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running.
     * smsPollingService stays null until the binder is confirmed to be the service's own type, and
     * onDestroy relies on that null check.
     */
    void bindToService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                if (iBinder instanceof SMSPollingService.SMSPollingBinder) {
                    smsPollingService = ((SMSPollingService.SMSPollingBinder) iBinder).getService();
                    smsPollingService.registerCallback(SMSThreadActivity.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        Intent intent = new Intent(this, SMSPollingService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before unbinding, so the service keeps no reference to this
        // destroyed activity. The receiver registered in onCreate is released here as well.
        if (smsPollingService != null) {
            smsPollingService.unregisterCallback(this);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
        }
        super.onDestroy();
    }

    /**
     * Switches the screen into thread mode for opened. It shows the input, hides the recipient
     * picker, fills the toolbar and avatar, and attaches Paginate to the list. It is called from
     * onCreate and again from SMSSentReceiver once a new conversation has become a thread.
     */
    private void setOpenedMessage() {
        if (opened != null) {

            String address = opened.getAddress();
            View inputView = findViewById(R.id.sms_input_layout);
            inputView.setVisibility(View.VISIBLE);
            findViewById(R.id.sms_thread_recipient).setVisibility(View.GONE);

            String name = opened.getContactName();
            String countryCode = Locale.getDefault().getCountry();
            // The number is formatted for the device's country. PhoneNumberUtils.formatNumber
            // returns null when it cannot format, and in that case the raw address is shown. An
            // empty address gives an empty string.
            String formattedNumber = !TextUtils.isEmpty(address) ? PhoneNumberUtils.formatNumber(address, countryCode) : "";
            if (formattedNumber == null) {
                formattedNumber = address;
            }
            // The contact name takes the title when there is one. Without a name, the formatted
            // number becomes the title and the address line is hidden below it, so the number does
            // not appear twice.
            String displayName = (name == null) ? formattedNumber : name;
            findViewById(R.id.thread_info_container).setVisibility(View.VISIBLE);
            toolbar.setTitle("");
            toolbarNameTv.setVisibility(View.VISIBLE);
            toolbarAddressTv.setVisibility(View.VISIBLE);
            recipientEmptyState.setVisibility(View.GONE);
            toolbarNameTv.setText(displayName);
            if (name != null) {
                toolbarAddressTv.setText(formattedNumber);
            } else {
                toolbarAddressTv.setVisibility(View.GONE);
            }

            ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
            // The address is made non-null because the avatar letter and colour below are taken
            // from it when there is no name.
            if (address == null) {
                address = "";
            }
            // Letter avatar for when the photo is missing or fails to load. The letter and the
            // colour come from the same string, so a contact keeps one colour across screens. An
            // empty name gives the address's letter, and an empty address none.
            TextDrawable avatarDrawable = TextDrawable.builder().beginConfig()
                    .withBorder(0).endConfig().round()
                    .build(!TextUtils.isEmpty(name) ? name.substring(0, 1).toUpperCase() : address.substring(0, Math.min(1, address.length())), colorGenerator.getColor((name != null) ? name : address));

            // Glide shows the letter avatar when the photo URI is null (fallback) or fails to load
            // (error). Otherwise it shows the photo, cropped to a circle.
            Glide.with(this)
                    .load(opened.getContactPhotoUri())
                    .apply(new RequestOptions()
                            .error(avatarDrawable)
                            .fallback(avatarDrawable)
                            .centerCrop()
                            .transform(new CircleCrop()))
                    .into(avatar);
            // Paginate calls the controller's onLoadMore once the list gets within 5 items of its
            // end. It shows a loading row until hasLoadedAllItems returns true.
            Paginate.with(rv, smsThreadController)
                    .setLoadingTriggerThreshold(5)
                    .addLoadingListItem(true)
                    .build();
        }

    }

    /**
     * Recipients from the picker come first when it has any. Otherwise the opened thread's address
     * is used. In new-conversation mode with an empty picker, this shows a toast and returns null.
     */
    @Override
    public List<Recipient> onSendClick() {
        List<Recipient> recipients = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("recipient_fragment");
        if (fragment instanceof SMSRecipientFragment) {
            SMSRecipientFragment recipientFragment = (SMSRecipientFragment) fragment;
            recipients = recipientFragment.getRecipients();
            if (recipients != null && !recipients.isEmpty()) {
                return recipients;
            }
        }
        if (opened != null) {
            recipients = ImmutableList.of(new Recipient(opened.getAddress()));
        }
        else {
            Toast.makeText(getApplicationContext(), "You must enter at least 1 recipient", Toast.LENGTH_SHORT).show();
            recipients = null;
        }
        return recipients;
    }

    @Override
    public void onSending(List<SMSMessage> sentMessages) {
        // Kept so the sent receiver can find the new thread by the sent text and the first
        // message's address.
        this.sentMessages = sentMessages;
        // Parts go in at index 0 because the list is newest-first and the layout is reversed. For
        // example, two parts land at positions 0 and 1, and every older message moves down by two.
        smsThreadController.messages.addAll(0, sentMessages);
        adapter.notifyItemRangeInserted(0, sentMessages.size());
        rv.scrollToPosition(0);
    }

    @Override
    public void onRecipientsChanged(List<Recipient> recipients) {
        // This only acts once the reply fragment is found by its tag. The input ends VISIBLE when
        // there are recipients and INVISIBLE, still taking up its space, when there are none. The
        // empty-state text shows only in the second case.
        boolean hasRecipient = (recipients != null && !recipients.isEmpty());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("reply_fragment");
        if (fragment != null) {
            View inputView = findViewById(R.id.sms_input_layout);
            inputView.setVisibility(View.VISIBLE);
            recipientEmptyState.setVisibility(hasRecipient ? View.GONE : View.VISIBLE);
            inputView.setVisibility((hasRecipient) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onMessageReceived() {
        // The Handler posts to the looper of the thread making this call. The first page is
        // reloaded 2000 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                smsThreadController.loadFirstPage();
            }
        }, 2000);
    }

    @Override
    public void onMessageRejected() {
        Toast.makeText(getApplicationContext(), "Your Message couldn't be delivered", Toast.LENGTH_SHORT).show();
        // Unlike a received message, a rejection reloads the first page at once.
        smsThreadController.loadFirstPage();
    }

    /**
     * Handles the send result. On failure in new-conversation mode the locally inserted messages
     * are dropped. On success in that mode, after 2000 ms the thread holding the sent text (its
     * parts joined, as the provider keeps it) is looked up. If found, the screen switches to it.
     * If not, the screen closes.
     */
    class SMSSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is set by whoever sent this broadcast. Any value other than
            // RESULT_OK counts as a failure.
            if (getResultCode() != Activity.RESULT_OK) {
                Toast.makeText(context, "Your message couldn't be sent", Toast.LENGTH_SHORT).show();
                if (opened == null) {
                    // In new-conversation mode the list holds only locally inserted sends, so
                    // clearing all of it removes exactly those.
                    sentMessages = new ArrayList<>();
                    smsThreadController.messages.clear();
                    adapter.notifyDataSetChanged();
                    rv.scrollToPosition(0);
                }
            }
            else {
                if (opened == null) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (sentMessages != null && !sentMessages.isEmpty()) {
                                SMSMessage message = sentMessages.get(0);
                                StringBuilder body = new StringBuilder();
                                // Parts are joined in send order. For example, parts "Hel" and
                                // "lo" give "Hello", which is matched together with the first
                                // part's address.
                                for (SMSMessage part : sentMessages) {
                                    body.append(part.getMsg());
                                }
                                SMSThread thread = smsThreadController.getThreadFromBody(body.toString(), message.getAddress());
                                if (thread != null) {
                                    opened = thread;
                                    setOpenedMessage();
                                }
                                else {
                                    // No thread matched the sent text and address, so the screen
                                    // closes.
                                    finish();
                                }
                            }
                        }
                    }, 2000);
                }
            }
            // This runs on success and on failure. While opened is still null it fetches nothing,
            // but it leaves the controller's first-page flag set. The first page loaded after the
            // switch to a thread then replaces the locally inserted messages instead of adding to
            // them.
            smsThreadController.loadFirstPage();
        }
    }
}
