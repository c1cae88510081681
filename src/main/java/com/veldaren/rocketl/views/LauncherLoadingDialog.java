package com.veldaren.rocketl.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xdev.messenger.plus.R;

/**
 * The progress dialog shown over the home screen while the first launch lays it out. The host
 * dismisses it once its apps are bound, and hears of that through FirstLaunchProgressListener.
 */
public class LauncherLoadingDialog extends DialogFragment {

    public static final String FRAGMENT_TAG = "launcher_loading_dialog";

    public interface FirstLaunchProgressListener {
        void onFirstLaunchComplete();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.launcher_loading_message));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The owner, not getActivity(): a pending transaction may have removed this fragment
        // before the dialog reports its dismissal.
        Activity activity = ((Dialog) dialog).getOwnerActivity();
        if (activity instanceof FirstLaunchProgressListener) {
            ((FirstLaunchProgressListener) activity).onFirstLaunchComplete();
        }
    }
}
