/*
 * Tests how the launcher asks to become the default home app, under Robolectric. homeResolvesTo,
 * server, windowAlertService, awaitEvent and awaitEvents come from ExtrasTestSupport's static
 * import. The tests set which package answers Home, cancel DefaultLauncherService's timer so its
 * check task runs only when called by hand, and read results from the shadow notification manager,
 * WindowAlertManager and StandInServer's events.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.veldaren.rocketl.FakeLauncherActivity;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Becoming the default launcher: the system's chooser through the fake home activity, the
 * service's ongoing notification, and the Home-key overlays.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DefaultLauncherTest {

    @Test
    public void setDefaultActionFiresHomeThroughTheFakeLauncherAndTheConversionIsTracked() {
        // The framework package answering Home, as when the system would ask which home app to
        // use.
        homeResolvesTo("android");
        StandInServer server = server();
        Intent intent = new Intent("action_set_default_launcher");
        Activity launcher = Robolectric.buildActivity(Activity.class, intent).setup().get();

        // Returns true, starts a Home intent, and leaves the fake home activity component
        // disabled.
        assertTrue(DefaultLauncher.showSystemDefaultDialog(launcher));
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcher.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(launcher, FakeLauncherActivity.class)));
        // Starting with action_set_default_launcher is tracked as this event.
        awaitEvent(server, "set_default_notification_clicked");

        // the user picked this launcher: the next tracked event reports it once
        homeResolvesTo(launcher.getPackageName());
        Utils.trackEvent("app_open", launcher);
        // The first event tracked after this package answers Home adds app_set_default; the second
        // app_open must not add it again.
        assertEquals("not_found_os", awaitEvent(server, "app_set_default").get("eventsource"));
        Utils.trackEvent("app_open", launcher);
        // Both app_open events are awaited before counting, so a late second app_set_default would
        // be seen.
        awaitEvents(server, "app_open", 2);
        assertEquals(1, server.events("app_set_default").size());
    }

    @Test
    public void whileNotDefaultTheServiceKeepsAnOngoingNotificationWhoseButtonSetsDefault() {
        homeResolvesTo("com.other.home");
        server();
        Application app = RuntimeEnvironment.getApplication();
        DefaultLauncherService service = Robolectric.buildService(DefaultLauncherService.class).create().startCommand(0, 1).get();
        // With the timer cancelled, checks run only through defaultTask.run().
        service.timer.cancel();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.defaultTask.run(); // the timer's check
        // Notification 223 is ongoing and opens MainLauncher with the set-default action.
        Notification notification = shadowOf(notifications).getNotification(223);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainLauncher.class.getName(), open.getComponent().getClassName());
        assertEquals("action_set_default_launcher", open.getAction());

        homeResolvesTo(app.getPackageName());
        service.defaultTask.run();
        // Once this package answers Home, the check removes the notification.
        assertNull(shadowOf(notifications).getNotification(223));

        // remote config turns the check off: its notification goes with it, and comes back with
        // the next start's first check
        homeResolvesTo("com.other.home");
        service.defaultTask.run();
        assertNotNull(shadowOf(notifications).getNotification(223));
        // Changing the remote config values map through reflection affects the next check.
        Map<String, String> config = ReflectionHelpers.getField(((LauncherApp) app).mFirebaseRemoteConfig, "values");
        config.put("default_launcher_service_enabled", "false");
        service.defaultTask.run();
        assertNull(shadowOf(notifications).getNotification(223));
        config.put("default_launcher_service_enabled", "true");
        service.startChecking();
        // startChecking restarts the timer, so it is cancelled again before the check is run by
        // hand.
        service.timer.cancel();
        service.defaultTask.run();
        assertNotNull(shadowOf(notifications).getNotification(223));
    }

    @Test
    public void homeKeyShowsTheStepsWhileTheSystemAsksElseRetargetingEveryFifthPress() {
        homeResolvesTo("android");
        StandInServer server = server();
        windowAlertService(true);
        WindowAlertManager manager = WindowAlertManager.getInstance();
        ServiceController<DefaultLauncherService> controller = Robolectric.buildService(DefaultLauncherService.class).create().startCommand(0, 1);
        DefaultLauncherService service = controller.get();
        service.timer.cancel();

        // A Home press while the system would ask shows the steps overlay.
        pressHome();
        assertNotNull(manager.getAlert("default_window_view_overlay"));
        awaitEvent(server, "default_overlay_instructions_shown");

        // another launcher took Home: the retargeting overlay shows, also over the steps
        homeResolvesTo("com.other.home");
        pressHome();
        assertNotNull(manager.getAlert("retargeting_window_view_overlay"));
        // removeAlert returns true only because the overlay was present.
        assertTrue(manager.removeAlert("retargeting_window_view_overlay"));
        for (int i = 0; i < 4; i++) {
            pressHome();
            assertNull(manager.getAlert("retargeting_window_view_overlay"));
        }
        // Counting shown presses as 1, the next four show nothing and the sixth shows it again,
        // giving two retarget events.
        pressHome();
        RetargetingWindowView retargeting = (RetargetingWindowView) manager.getAlert("retargeting_window_view_overlay").getView();
        awaitEvents(server, "default_overlay_retarget_shown", 2);

        retargeting.button.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainLauncher.class.getName(), open.getComponent().getClassName());
        assertEquals("action_set_default_launcher", open.getAction());

        // once the service is gone, its check stops and Home shows nothing more
        controller.destroy();
        // After destroy the task is already cancelled, so cancel() returns false, and Home shows
        // no steps overlay even with the framework package answering.
        assertFalse(service.defaultTask.cancel());
        homeResolvesTo("android");
        manager.removeAlert("default_window_view_overlay");
        pressHome();
        assertNull(manager.getAlert("default_window_view_overlay"));
    }

    private static void pressHome() {
        // A Home press is sent as ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey; idling the main
        // looper delivers it to receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
    }
}
