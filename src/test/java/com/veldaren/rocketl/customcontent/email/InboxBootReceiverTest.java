/*
 * Checks two pieces of startup wiring. A BOOT_COMPLETED broadcast must start both
 * InboxPollingService and DefaultLauncherService. The package must also expose exactly one
 * launcher entry, DummyInboxIconActivity, labelled "Inbox", and that activity must stay open once
 * it is set up.
 */
package com.veldaren.rocketl.customcontent.email;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.veldaren.rocketl.defaultlauncher.DefaultLauncherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot starts the poller and the default-launcher service; the inbox has its own launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class InboxBootReceiverTest {

    @Test
    public void bootStartsThePollerAndTheDefaultLauncherService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the registered receivers, which the broadcast alone does
        // not.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<String> started = new ArrayList<>();
        // Drains the queue of started services until it returns null, so both services are found
        // in any order.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        // The collected class names are passed as the failure message, so a missing service shows
        // what did start.
        assertTrue(started.toString(), started.contains(InboxPollingService.class.getName()));
        assertTrue(started.toString(), started.contains(DefaultLauncherService.class.getName()));
    }

    @Test
    public void inboxHasItsOwnLauncherEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, entries.size());
        ResolveInfo entry = entries.get(0);
        assertEquals(DummyInboxIconActivity.class.getName(), entry.activityInfo.name);
        assertEquals("Inbox", entry.loadLabel(app.getPackageManager()).toString());
        // The activity must not finish during setup, since the test harness hosts the inbox page
        // in it.
        assertFalse(Robolectric.buildActivity(DummyInboxIconActivity.class).setup().get().isFinishing());
    }
}
