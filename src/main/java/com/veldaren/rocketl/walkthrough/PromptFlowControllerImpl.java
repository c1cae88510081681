/*
 * Decides which single onboarding prompt to put over the attached activity and shows it as a
 * dialog fragment. showNext checks the walkthrough, default-launcher and right-swipe conditions in
 * that order, shows only the first that holds, and returns whether one was shown. Each dialog is
 * kept in a field so that a copy still added can be dismissed before a new one replaces it. The
 * default-launcher dialog's dismiss callback clears its field and calls showNext again, so prompts
 * follow one another. attachView must run before showNext, since the show methods use the stored
 * activity's fragment manager.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.util.DefaultLauncher;

public class PromptFlowControllerImpl implements PromptFlowController {

    /**
     * Host activity, set by attachView and cleared by detachView; every show path and the
     * default-launcher callbacks read it.
     */
    private Activity activity;
    private RightSwipeDialog swipeRightDialog;
    private WalkthroughDialogFragment walkthroughDialogFragment;
    private DefaultLauncherDialogFragment defaultLauncherDialogFragment;

    @Override
    public void attachView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void detachView() {
        this.activity = null;
    }

    /**
     * True when DefaultLauncher says to prompt, or while our default dialog is still added, so a
     * showNext call during that time replaces it rather than moving on to the right-swipe prompt.
     */
    public boolean shouldShowDefaultPrompt() {
        return DefaultLauncher.shouldPromptDefaultDialog(activity) || (defaultLauncherDialogFragment != null && defaultLauncherDialogFragment.isAdded());
    }

    /**
     * Both the remote config flag and the locally stored flag must be true; the stored flag is set
     * to false once the user completes the swipe.
     */
    public boolean shouldShowRightSwipePrompt() {
        boolean shouldShowPrompt = ((LauncherApp) LauncherApp.application).mFirebaseRemoteConfig.getBoolean("should_show_swipe_right_prompt");
        return RightSwipeDialog.shouldShowPrompt(LauncherApp.application) &&  shouldShowPrompt;
    }

    public boolean shouldShowWalkthrough() {
        boolean shouldShowWalkthrough = ((LauncherApp) LauncherApp.application).mFirebaseRemoteConfig.getBoolean("should_show_walkthrough");
        return false && shouldShowWalkthrough;
    }

    @Override
    public boolean showNext() {
        boolean shown = false;
        if (shouldShowWalkthrough()) {
            showWalkthrough();
            shown = true;
        } else if (shouldShowDefaultPrompt()) {
            showDefaultPrompt();
            shown = true;
        } else if (shouldShowRightSwipePrompt()) {
            showRightSwipePrompt();
            shown = true;
        }
        return shown;
    }

    private void showRightSwipePrompt() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Dismiss a tracked copy that is still attached so repeated calls do not stack overlays;
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the activity
        // has saved its state.
        if (swipeRightDialog != null && swipeRightDialog.isAdded()) {
            swipeRightDialog.dismissAllowingStateLoss();
            swipeRightDialog = null;
        }
        // show returns null if adding the fragment failed, which leaves this field null.
        swipeRightDialog = RightSwipeDialog.show(fragmentManager);
    }

    private void showDefaultPrompt() {
        try {
            if (defaultLauncherDialogFragment != null && defaultLauncherDialogFragment.isAdded()) {
                defaultLauncherDialogFragment.dismissAllowingStateLoss();
                defaultLauncherDialogFragment = null;
            }
            defaultLauncherDialogFragment = new DefaultLauncherDialogFragment();
            // onDefaultSelected records the user property as false, then passes control to
            // DefaultLauncher's steps and make-preferred calls.
            defaultLauncherDialogFragment.setDefaultChoiceListener(new DefaultLauncherDialogFragment.OnDefaultChoiceListener() {
                @Override
                public void onDefaultSelected() {
                    Log.d(MainLauncher.class.getSimpleName(), "Check: App is not default");
                    if (activity instanceof MainLauncher) {
                        ((MainLauncher) activity).mFirebaseAnalytics.setUserProperty("default_launcher", String.valueOf(false));
                    }
                    DefaultLauncher.showDefaultSteps(activity.getApplicationContext());
                    DefaultLauncher.makePrefered(activity);
                }

                @Override
                public void onDismiss() {
                    // Clearing the field first means shouldShowDefaultPrompt no longer counts this
                    // dialog, so the chained showNext can move on to the next prompt.
                    defaultLauncherDialogFragment = null;
                    showNext();
                }
            });
            FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(defaultLauncherDialogFragment, "DefaultDialog");
            // commitAllowingStateLoss lets the add go through even after the activity saved its
            // state, at the cost of the dialog being lost if the activity is then recreated.
            fragmentTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            // Failures are only printed, and showNext still reports the prompt as shown.
            e.printStackTrace();
        }
    }

    private void showWalkthrough() {
        if (walkthroughDialogFragment != null && walkthroughDialogFragment.isAdded()) {
            walkthroughDialogFragment.dismissAllowingStateLoss();
        }
        WalkthroughDialogFragment walkthroughDialogFragment = new WalkthroughDialogFragment();
        // Not cancelable, so back presses and outside touches cannot close the walkthrough.
        walkthroughDialogFragment.setCancelable(false);
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(walkthroughDialogFragment, "walk_tag");
        fragmentTransaction.commitAllowingStateLoss();
        this.walkthroughDialogFragment = walkthroughDialogFragment;
    }


}
