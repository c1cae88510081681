/*
 * Shows a yes/no alert dialog for one settings entry, picked by the "pref_settings" argument
 * string. onCreateDialog first runs initDialog, which splits that string at ": ", matches the
 * prefix against string resources and reads the current state from SettingsItemPresenter into
 * setting, isSettingEnabled or enabledSearchEngine. buildAlertDialog then picks the title, message
 * and buttons from those fields. Button taps go to listeners the host sets through the two
 * setters. If no prefix matches, setting stays null and the plain framework dialog is returned.
 */
package com.veldaren.rocketl.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.xdev.messenger.plus.R;

public class SettingsDialogFragment extends DialogFragment {

    /**
     * Null until initDialog matches a known prefix; while it is null or empty, onCreateDialog
     * falls back to the plain dialog.
     */
    private String setting = null;
    /**
     * Read only for toggle entries; it stays false for the search engine and confirmation entries.
     */
    private boolean isSettingEnabled = false;
    /**
     * Set only for the search engine entry; when non-empty it switches both the message and the
     * positive button text.
     */
    private String enabledSearchEngine;
    private DialogButtonClickListener dialogButtonClickListener;
    private ConfirmationButtonClickListener confirmationButtonClickListener;
    private SettingsItemPresenter itemPresenter;

    /**
     * The entry text is a name, optionally followed by ": " and a value, such as the search engine
     * row text "Search Engine: Bing" that SettingsItemPresenter builds.
     */
    public static SettingsDialogFragment newInstance(String setting) {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pref_settings", setting);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the emptiness check, because it is what sets setting.
        initDialog();
        if (!TextUtils.isEmpty(setting)) {
            return buildAlertDialog();
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    private AlertDialog buildAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The confirmation entry gets no toggle button; it gets a Confirm button wired to the
        // confirmation listener instead.
        if (getString(R.string.settings_pref_confirmation).equals(setting)) {
            alertDialogBuilder.setTitle("Please Confirm");
            alertDialogBuilder.setMessage("This action will close Settings and return to home screen.");
            setConfirmationButton(alertDialogBuilder);
        } else {
            // For "Search Engine: Bing" this gives ["Search Engine", "Bing"]; toggle entries hold
            // only the prefix in setting, so they get a single element.
            String[] formattedName = setting.split(": ");
            alertDialogBuilder.setTitle(formattedName[0] + " Setting");
            if (TextUtils.isEmpty(enabledSearchEngine)) {
                // With isSettingEnabled true and setting "X", this reads "X is Enabled. Turn off
                // x?"; when false, it reads "Disabled." and "Turn on".
                alertDialogBuilder.setMessage(setting + " is " + (isSettingEnabled ? "Enabled." : "Disabled.") +
                        (isSettingEnabled ? " Turn off " : " Turn on ") + setting.toLowerCase() + "?");
            } else {
                // For "Search Engine: Bing" the message reads "Search Engine is Bing. Change your
                // default search engine?".
                alertDialogBuilder.setMessage(formattedName[0] + " is " + formattedName[1] +
                        ". Change your default search engine?");
            }
            setPositiveButton(alertDialogBuilder);
        }
        // Every variant gets CANCEL, which only dismisses the dialog.
        setNegativeButton(alertDialogBuilder);
        return alertDialogBuilder.create();
    }

    private void initDialog() {
        // Uses getActivity(), so the fragment must be attached; the presenter itself keeps only
        // the application context.
        itemPresenter = new SettingsItemPresenter(getActivity());
        Bundle bundle = getArguments();
        if (null != bundle) {
            String settingName = (String) bundle.get("pref_settings");
            if (!TextUtils.isEmpty(settingName)) {
                String[] formattedName = settingName.split(": ");
                // Lockscreen, news, email overlay and confirmation keep only the prefix in setting.
                // Search engine keeps the full text, which the message building relies on.
                if (getString(R.string.settings_pref_lockscreen).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isLockscreenEnabled();
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_news).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isNewsContentEnabled();
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_search_engine).equals(formattedName[0])) {
                    enabledSearchEngine = itemPresenter.getEnabledSearchEngine();
                    setting = settingName;
                } else if (getString(R.string.settings_pref_email_overlay).equals(formattedName[0])) {
                    isSettingEnabled = itemPresenter.isEmailOverlayEnabled();
                    setting = formattedName[0];
                } else if (getString(R.string.settings_pref_confirmation).equals(formattedName[0])) {
                    // No state is read for confirmation; only the prefix is needed to pick the
                    // confirmation layout.
                    setting = formattedName[0];
                }
            }
        }
    }

    private void setConfirmationButton(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (confirmationButtonClickListener != null) {
                    confirmationButtonClickListener.clickConfirmation();
                }
            }
        });
    }

    private void setNegativeButton(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
    }

    private void setPositiveButton(AlertDialog.Builder alertDialogBuilder) {
        // Same test as in buildAlertDialog: the search engine entry gets "Yes", while toggles get
        // a label naming the opposite of the current state.
        if (TextUtils.isEmpty(enabledSearchEngine)) {
            alertDialogBuilder.setPositiveButton(isSettingEnabled ? "DISABLE" : "ENABLE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only notifies the host; this dialog never writes the preference, so applying
                    // the change is left to the listener.
                    if (dialogButtonClickListener != null) {
                        dialogButtonClickListener.clickPositive();
                    }
                }
            });
        } else {
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (dialogButtonClickListener != null) {
                        dialogButtonClickListener.clickPositive();
                    }
                }
            });
        }
    }

    /**
     * Listeners are plain fields, not arguments, so after the fragment is recreated they are null
     * until set again.
     */
    public void setConfirmationButtonClickListener(ConfirmationButtonClickListener confirmationButtonClickListener) {
        this.confirmationButtonClickListener = confirmationButtonClickListener;
    }

    public void setDialogButtonClickListener(DialogButtonClickListener dialogButtonClickListener) {
        this.dialogButtonClickListener = dialogButtonClickListener;
    }

    public interface DialogButtonClickListener {
        void clickPositive();
    }

    public interface ConfirmationButtonClickListener {
        void clickConfirmation();
    }

}
