/*
 * Runs PromptFlowControllerImpl on a bare Activity. The first showNext shows the default-launcher
 * dialog, and its positive button starts a Home intent and adds the steps overlay. Closing that
 * dialog leads into the right-swipe dialog, whose swipe ends the flow. Analytics events are
 * awaited on the server returned by server() after each step.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.veldaren.rocketl.FakeLauncherActivity;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's prompts: the default-launcher dialog first (once per process), then the
 * right-swipe prompt until the user swipes right.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptFlowTest {

    @Test
    public void defaultDialogComesFirstThenTheSwipePromptUntilSwipedRight() {
        StandInServer server = server();
        // Set before attachView and showNext, so the controller sees this Home resolution when it
        // decides what to show.
        homeResolvesTo("android");
        windowAlertService(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PromptFlowControllerImpl flow = new PromptFlowControllerImpl();
        flow.attachView(host);

        assertTrue(flow.showNext());
        idle();
        DefaultLauncherDialogFragment dialog = (DefaultLauncherDialogFragment) host.getFragmentManager().findFragmentByTag("DefaultDialog");
        assertNotNull(dialog);
        awaitEvent(server, "default_check");

        // "Make default": the steps overlay, and a Home intent with the fake home enabled around
        // it, so the system asks
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent home = shadowOf(host).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Checked after the click has run: the fake home, enabled around the Home intent, is
        // disabled again by now.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host, FakeLauncherActivity.class)));
        assertNotNull(WindowAlertManager.getInstance().getAlert("default_window_view_overlay"));

        // the closed dialog hands on to the right-swipe prompt
        RightSwipeDialog swipe = (RightSwipeDialog) host.getFragmentManager().findFragmentByTag("right_swipt_dialog_tag");
        assertNotNull(swipe);
        awaitEvent(server, "swipe_right_prompt_shown");
        // A drag from x 50 to x 450 while y moves only 10 px is a 400 px rightward swipe.
        touch(swipe.getView(), 50, 400, 450, 410);
        assertFalse(swipe.isAdded());
        awaitEvent(server, "swipe_right_prompt_done");
        // Nothing is left to show once both prompts are done.
        assertFalse(flow.showNext());
    }
}
