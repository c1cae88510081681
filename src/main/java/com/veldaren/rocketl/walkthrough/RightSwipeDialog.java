/*
 * Shows a full-screen, transparent, non-cancelable overlay with an animated hint image, and
 * dismisses it when the user swipes right on it. The static show method adds it through a fragment
 * transaction. Once the swipe is done, the shared-preference flag read by shouldShowPrompt is set
 * to false so the prompt is not offered again. On the swipe, the host activity is notified if it
 * implements OnSwipeRightListener, an analytics event is sent, and the dialog dismisses itself.
 * The hint animation runs between onResume and onPause.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.OnSwipeTouchListener;
import com.xdev.messenger.plus.R;

public class RightSwipeDialog extends DialogFragment {

    /**
     * Found in onCreateView; the resume, pause and destroy callbacks use it without a null check,
     * so they rely on the view having been created.
     */
    ImageView swipeImageView;
    /**
     * Set only when the host context implements the interface; otherwise it stays null, which the
     * swipe handler checks for.
     */
    OnSwipeRightListener onSwipeRightListener;

    public interface OnSwipeRightListener {
        void onSwipePromptFollowed();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which is why it
        // is done here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretching the window and clearing its background lets the layout cover the whole
            // screen instead of sitting in a framed dialog box.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSwipeRightListener)
            onSwipeRightListener = (OnSwipeRightListener) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window mWindow = getDialog().getWindow();
        if (mWindow != null) {
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // windowAnimations takes an animation style resource; it is set here, before onStart
            // shows the dialog.
            lp.windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_right_swipe, container, false);
        v.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                super.onSwipeRight();
                if (onSwipeRightListener != null) {
                    onSwipeRightListener.onSwipePromptFollowed();
                }

                Utils.trackEvent("swipe_right_prompt_done", getActivity());
                // Writing the flag before dismissing makes shouldShowPrompt return false from then
                // on, so PromptFlowController stops offering this prompt.
                setPromptShown();
                // The state-loss variant avoids an exception if the swipe arrives after the
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        });
        swipeImageView = (ImageView) v.findViewById(R.id.float_swipe_iv);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shown event fires each time a view is created, so a recreated dialog sends it again.
        Utils.trackEvent("swipe_right_prompt_shown", getActivity());
    }

    /**
     * Reads the application's default preferences; a missing key counts as true, so the prompt
     * stays due until setPromptShown writes false.
     */
    public static boolean shouldShowPrompt(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        return preferences.getBoolean("pref_should_show_swipe_right_prompt", true);
    }

    private void setPromptShown() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        // apply writes asynchronously, so this returns without waiting for the disk write.
        preferences.edit().putBoolean("pref_should_show_swipe_right_prompt", false).apply();
    }

    public static RightSwipeDialog show(FragmentManager fm) {
        RightSwipeDialog rightSwipeDialog = null;
        try {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            rightSwipeDialog = new RightSwipeDialog();
            // Back presses and outside touches do not close it, so the swipe is the user's way
            // out.
            rightSwipeDialog.setCancelable(false);
            fragmentTransaction.add(rightSwipeDialog, "right_swipt_dialog_tag");
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // On any failure the trace is printed and null is returned, which callers have to
            // allow for.
            e.printStackTrace();
            rightSwipeDialog = null;
        }
        return rightSwipeDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation restarts on every resume and is cleared in onPause, so it runs only while
        // the dialog is in front.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_right_hint);
        swipeImageView.startAnimation(animation);
    }

    @Override
    public void onPause() {
        super.onPause();
        swipeImageView.clearAnimation();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the animation once more as the fragment is torn down.
        swipeImageView.clearAnimation();
    }


}
