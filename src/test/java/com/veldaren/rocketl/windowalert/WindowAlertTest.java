package com.veldaren.rocketl.windowalert;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.veldaren.rocketl.MainLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Floating window alerts: the overlay permission (request 235), then an alert added by id,
 * dragged and snapped to an edge, tapped to open the inbox, and dropped on the dismiss zone.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowAlertTest {

    @Test
    public void permissionThenAnAlertIsAddedDraggedSnappedTappedAndDroppedOnTheDismissZone() {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        WindowAlertManager manager = WindowAlertManager.getInstance();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(manager.hasPermissions());
        manager.requestPermission(launcher);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(235, request.requestCode);

        // granted: the result starts and binds the service
        WindowAlertService service = windowAlertService(false);
        manager.onActivityResult(235, Activity.RESULT_OK, null);
        idle();
        assertEquals(WindowAlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TextView view = new TextView(app);
        view.setText("3 new mails");
        manager.addAlert(new WindowAlert.Builder(app, "inbox_count_alert").setView(view).setPosition(0, 300).build());
        manager.addAlert(new WindowAlert.Builder(app, "inbox_count_alert").setView(new TextView(app)).build());
        idle();
        View window = (View) view.getParent();
        assertTrue(overlays().contains(window));
        assertEquals(3, overlays().size()); // dismiss overlay, the alert, the launcher

        // dragged to the right half and let go: it sticks to the right edge
        touch(view, 10, 310, 300, 700);
        WindowAlert alert = manager.getAlert("inbox_count_alert");
        assertEquals(service.dismissView.getWidth() - view.getWidth() + 50, alert.getPosX());
        assertEquals(690, alert.getPosY());

        // a tap opens the inbox page
        touch(view, 20, 710, 20, 710);
        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals(MainLauncher.class.getName(), inbox.getComponent().getClassName());
        assertEquals("com.xdev.messenger.plus.action.VIEW_INBOX", inbox.getAction());
        awaitEvent(server, "window_overlay_clicked");

        // dropped on the dismiss zone's centre: the alert and its window go
        int[] target = new int[2];
        View zone = service.dismissView.zoneCenterIndicator;
        zone.getLocationOnScreen(target);
        touch(view, 20, 710, target[0] + zone.getWidth() / 2, target[1] + zone.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(manager.getAlert("inbox_count_alert"));
        assertFalse(overlays().contains(window));
    }

    @Test
    public void rebindingServesEveryWaitingTransactionATapKeepsTheAlertInPlaceAndATimeOutRunsOnTheMainThread() throws Exception {
        server();
        final Application app = RuntimeEnvironment.getApplication();
        final WindowAlertManager manager = WindowAlertManager.getInstance();
        WindowAlertService service = windowAlertService(true);
        final int nearRightEdge = service.dismissView.getWidth() - 10;
        // the binding is lost while the system still lists the service as running
        ServiceConnection binding = shadowOf(app).getBoundServiceConnections().get(0);
        binding.onServiceDisconnected(null);

        final List<String> ready = new ArrayList<>();
        final TextView view = new TextView(app);
        for (final String id : Arrays.asList("first", "second")) {
            manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
                @Override
                public void onReady() {
                    ready.add(id);
                    manager.addAlert(new WindowAlert.Builder(app, id).setView(id.equals("first") ? new TextView(app) : view)
                            .setPosition(nearRightEdge, 300).build());
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        }
        idle();
        assertEquals(Arrays.asList("first", "second"), ready);
        assertNotNull(manager.getAlert("first"));

        // a tap where the alert shows, near the right edge: it stays at the right edge
        touch(view, 300, 310, 300, 310);
        assertEquals(service.dismissView.getWidth() - view.getWidth() + 50, manager.getAlert("second").getPosX());

        // a time-out, after the binding is lost again, reaches the alerts on the main thread
        manager.addAlert(new WindowAlert.Builder(app, "timed").setView(new TextView(app)).setDuration(100).build());
        binding.onServiceDisconnected(null);
        Thread.sleep(500);
        assertNotNull(manager.getAlert("timed"));
        idle();
        assertNull(manager.getAlert("timed"));
    }
}
