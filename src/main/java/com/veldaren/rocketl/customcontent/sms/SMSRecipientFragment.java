/*
 * Shows a recipient field that suggests contacts, with a button that switches it between the
 * phone-number and text keyboards. Each added or removed recipient sends the whole current
 * selection to the host, when the host implements OnSMSRecipientListener. Suggestions load only
 * when READ_CONTACTS is held: onViewCreated either loads them or asks for the permission with
 * request code 202, and a grant brings the result handler back to the same load.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SMSRecipientFragment extends Fragment {

    ImageButton dialpadButton;
    ContactsAutoCompleteTextView autoCompleteTextView;
    OnSMSRecipientListener onSMSRecipientListener;
    PhoneContactsController phoneContactsController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is still accepted; recipient changes are
        // then not reported.
        if(context instanceof OnSMSRecipientListener){
            onSMSRecipientListener = (OnSMSRecipientListener) context;
        }
    }

    public interface OnSMSRecipientListener{
        void onRecipientsChanged(List<Recipient> selectedRecipients);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so it needs a non-null container; attachToRoot is
        // false because the fragment manager adds the view itself.
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.sms_recipient_fragment, container, false);
        autoCompleteTextView = v.findViewById(R.id.contactsAutoCompleteTextView);

        autoCompleteTextView.setOnRecipientsChangeListener(new ContactsAutoCompleteTextView.OnRecipientsChangeListener() {
            @Override
            public void onRecipientAdded(Recipient addedRecipient) {
                if(onSMSRecipientListener != null){
                    // Reports the full selection rather than the single change, so the host can
                    // replace its list.
                    onSMSRecipientListener.onRecipientsChanged(getRecipients());
                }
            }

            @Override
            public void onRecipientRemoved(Recipient removedRecipient) {
                if(onSMSRecipientListener != null){
                    onSMSRecipientListener.onRecipientsChanged(getRecipients());
                }
            }
        });
        dialpadButton = v.findViewById(R.id.imageButton);
        dialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboardMode();
            }
        });
        return v;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_CONTACTS)) {
            initializeContacts();
        } else {
            requestContactPerm();
        }
    }

    // switches between phone-number input and plain text input
    private void toggleKeyboardMode() {
        // Any type other than TYPE_CLASS_PHONE, including text with flags, switches to phone.
        int inputType = autoCompleteTextView.getInputType();
        if (inputType != InputType.TYPE_CLASS_PHONE) {
            autoCompleteTextView.setInputType(InputType.TYPE_CLASS_PHONE);

        } else {
            // Switching back sets the plain text class with no flags, so flags the field had
            // before the first switch are not restored.
            autoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        }

    }

    public List<Recipient> getRecipients(){
        // Reads the field's current selection, so it works only after onCreateView.
        return autoCompleteTextView.getSelected();
    }

    private void initializeContacts(){
        phoneContactsController = new PhoneContactsController(getContext());
        final Context context = getContext();
        // The field is initialized only inside these callbacks, so suggestions appear only after
        // the controller reports back.
        phoneContactsController.getContacts(new PhoneContactsController.Callback() {
            @Override
            public void onSuccess(List<Recipient> recipient) {
                autoCompleteTextView.initialize(context, recipient);
            }

            @Override
            public void onError(Throwable t) {
                Log.d("SMSRecipientFragment", t.toString());
                // On failure the field is still initialized, with an empty list, so recipients can
                // be entered by hand.
                autoCompleteTextView.initialize(context, new ArrayList<Recipient>());

            }
        });
    }

    private void requestContactPerm() {
        // The code 202 must match the check in onRequestPermissionsResult.
        EasyPermissions.requestPermissions(this, "We need access to your contacts to suggest people from your address book",
                202, Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant under code 202 loads contacts; a denial leaves the field uninitialized.
        if(requestCode == 202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeContacts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
