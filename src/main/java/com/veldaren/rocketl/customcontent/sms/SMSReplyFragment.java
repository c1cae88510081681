/*
 * Provides the message box and send button of an SMS reply. Send stays disabled while the box is
 * empty. A click asks the host for recipients through onSendClick, sends the text with SmsManager
 * to each of them, then reports the outgoing parts with onSending and clears the box. The host
 * must implement OnSMSReplyFragmentActionListener, or attaching fails. Without SEND_SMS or
 * READ_PHONE_STATE, a click becomes a permission request with code 113, and a grant of both
 * replays the click.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SMSReplyFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback, TextWatcher, View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so callbacks are skipped while detached.
     */
    private OnSMSReplyFragmentActionListener mListener;
    EditText editText;
    ImageButton sendButton;

    public SMSReplyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smsreply, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText = view.findViewById(R.id.sms_reply_et);
        sendButton = view.findViewById(R.id.sms_reply_send_btn);
        editText.addTextChangedListener(this);
        sendButton.setOnClickListener(this);
        // Starts disabled; afterTextChanged enables it once the box holds text.
        sendButton.setEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSMSReplyFragmentActionListener) {
            mListener = (OnSMSReplyFragmentActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSMSReplyFragmentActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Needs SEND_SMS and READ_PHONE_STATE. Without them it requests both with code 113, and a
     * later grant of both re-clicks send.
     */
    private void sendSms(String message, List<Recipient> recipients) {
        if (EasyPermissions.hasPermissions(getActivity(),
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE)) {
            SmsManager smsManager = SmsManager.getDefault();

            // divideMessage splits text longer than one SMS into parts, and the same parts go to
            // every recipient.
            ArrayList<String> divided = smsManager.divideMessage(message);
            List<SMSMessage> res = new ArrayList<>();

            for (int i = 0; i < recipients.size(); i++) {

                final Recipient recipient = recipients.get(i);
                ArrayList<PendingIntent> sents = new ArrayList<PendingIntent>();
                for (int j = 0; j < divided.size(); j++) {
                    // The same request code with an equal intent yields the same PendingIntent
                    // each time, so all parts and all recipients share one sent broadcast.
                    PendingIntent sPI = PendingIntent.getBroadcast(getActivity(), 111, new Intent("com.xdev.messenger.plus.action.SMS_SENT"), 0);
                    sents.add(sPI);

                    SMSMessage sms = new SMSMessage();
                    sms.setAddress(recipient.getValue());
                    sms.setSentState(false);
                    sms.setMsg(divided.get(j));
                    sms.setFolderName("sent");
                    sms.setTime(System.currentTimeMillis());
                    sms.setSentState(false);

                    // we assume one send and many recipients, if multiple sends, and two recipients,
                    // it would add 4
                    if(i == 0) {
                        res.add(sms);
                    }

                }

                String recipientNumber = recipient.getValue();
                // An empty number stops the whole method: recipients before it have already been
                // sent to, later ones are not, and onSending is not called.
                if(TextUtils.isEmpty(recipientNumber) || divided.isEmpty() || sents.isEmpty()){
                    return;
                }
                // No delivery intents are passed, and a null service centre address uses the
                // default.
                smsManager.sendMultipartTextMessage(recipientNumber, null, divided, sents, null);
            }

            if (mListener != null) {
                mListener.onSending(res);
                // Clearing the box fires afterTextChanged, which disables send again.
                editText.setText("");
            }

        } else {

            EasyPermissions.requestPermissions(this,
                    "In order to be able send an SMS, you must grant us permission to do so.",
                    113,
                    Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String msg = editText.getText().toString();
        // Computed from the whole text rather than the edit, so every change re-checks it.
        sendButton.setEnabled(!TextUtils.isEmpty(msg));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.sms_reply_send_btn:
                if (mListener != null) {
                    // The host supplies the recipients; returning null cancels the send.
                    List<Recipient> recipients = mListener.onSendClick();
                    if (recipients!= null) {
                        sendSms(editText.getText().toString(), recipients);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permissions must be granted; any other outcome, including other request codes, shows
        // the toast.
        if (requestCode == 113 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Replays the click, so the host is asked for recipients again and the current text is
            // sent.
            sendButton.callOnClick(); //calls the onClick method
        } else {
            Toast.makeText(getActivity(), "Your permission to send threads is required to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host Activity, as onAttach requires.
     */
    public interface OnSMSReplyFragmentActionListener {
        List<Recipient> onSendClick();

        void onSending(List<SMSMessage> messages);
    }
}
