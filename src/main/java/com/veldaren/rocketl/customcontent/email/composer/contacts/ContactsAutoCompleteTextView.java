package com.veldaren.rocketl.customcontent.email.composer.contacts;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipients field: comma-separated entries with suggestions from the given contacts. Every
 * entry in the text, picked or typed, is a selected recipient; adds and removes are reported to
 * the {@link OnRecipientsChangeListener}.
 */
public class ContactsAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {

    public interface OnRecipientsChangeListener {
        void onRecipientAdded(Recipient addedRecipient);

        void onRecipientRemoved(Recipient removedRecipient);
    }

    private final List<Recipient> selected = new ArrayList<>();
    private OnRecipientsChangeListener onRecipientsChangeListener;

    public ContactsAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ContactsAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSelected(s.toString());
            }
        });
    }

    /** Offers the contacts as suggestions from the first typed character on. */
    public void initialize(Context context, List<Recipient> contacts) {
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(contacts)));
        setThreshold(1);
    }

    public List<Recipient> getSelected() {
        return new ArrayList<>(selected);
    }

    /** Appends the recipient as an entry of its own. */
    public void addRecipient(Recipient recipient) {
        Editable text = getText();
        String current = text.toString().trim();
        if (!current.isEmpty() && !current.endsWith(",")) {
            text.append(", ");
        }
        text.append(recipient.getValue()).append(", ");
    }

    public void setOnRecipientsChangeListener(OnRecipientsChangeListener listener) {
        onRecipientsChangeListener = listener;
    }

    /** Makes the selection the entries of the text, reporting what left and what came. */
    private void updateSelected(String text) {
        List<String> values = new ArrayList<>();
        // A comma splits only outside double quotes, so "Doe, Jane" <jane@doe.example> is one entry.
        for (String part : text.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            if (!TextUtils.isEmpty(part.trim())) {
                values.add(part.trim());
            }
        }
        for (Recipient r : new ArrayList<>(selected)) {
            if (!values.remove(r.getValue())) {
                selected.remove(r);
                if (onRecipientsChangeListener != null) {
                    onRecipientsChangeListener.onRecipientRemoved(r);
                }
            }
        }
        for (String value : values) {
            Recipient r = new Recipient(value);
            selected.add(r);
            if (onRecipientsChangeListener != null) {
                onRecipientsChangeListener.onRecipientAdded(r);
            }
        }
    }
}
