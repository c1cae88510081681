package com.veldaren.rocketl.defaultlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xdev.messenger.plus.R;

/**
 * Asks the user to make this app the default launcher. "Make default" reports onDefaultSelected;
 * every way the user closes the dialog reports onDismiss afterwards.
 */
public class DefaultLauncherDialogFragment extends DialogFragment {

    private OnDefaultChoiceListener defaultChoiceListener;

    public interface OnDefaultChoiceListener {
        void onDefaultSelected();

        void onDismiss();
    }

    public void setDefaultChoiceListener(OnDefaultChoiceListener defaultChoiceListener) {
        this.defaultChoiceListener = defaultChoiceListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appName = getString(R.string.app_name);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.default_dialog_title, appName))
                .setMessage(getString(R.string.default_dialog_message, appName))
                .setPositiveButton(R.string.default_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (defaultChoiceListener != null) {
                            defaultChoiceListener.onDefaultSelected();
                        }
                    }
                })
                .setNegativeButton(R.string.default_dialog_negative, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Still added only when the user closed it: when the activity goes, the dialog is closed
        // after the fragment has been removed, and the flow must not move on then.
        boolean closedByUser = isAdded();
        super.onDismiss(dialog);
        if (defaultChoiceListener != null && closedByUser) {
            defaultChoiceListener.onDismiss();
        }
    }
}
