package com.veldaren.rocketl.walkthrough;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veldaren.rocketl.FakeLauncherActivity;
import com.veldaren.rocketl.defaultlauncher.DefaultLauncherDialogFragment;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.awaitEvent;
import static com.veldaren.rocketl.ExtrasTestSupport.homeResolvesTo;
import static com.veldaren.rocketl.ExtrasTestSupport.idle;
import static com.veldaren.rocketl.ExtrasTestSupport.server;
import static com.veldaren.rocketl.ExtrasTestSupport.windowAlertService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host, FakeLauncherActivity.class)));
        assertNotNull(WindowAlertManager.getInstance().getAlert("default_window_view_overlay"));

        // the closed dialog hands on to the right-swipe prompt
        RightSwipeDialog swipe = (RightSwipeDialog) host.getFragmentManager().findFragmentByTag("right_swipt_dialog_tag");
        assertNotNull(swipe);
        awaitEvent(server, "swipe_right_prompt_shown");
        swipeRight(swipe.getView());
        idle();
        assertFalse(swipe.isAdded());
        awaitEvent(server, "swipe_right_prompt_done");
        assertFalse(flow.showNext());
    }

    private static void swipeRight(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 405, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 450, 410, 0));
    }
}
