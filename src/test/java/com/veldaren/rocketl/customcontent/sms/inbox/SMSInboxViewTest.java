/*
 * Tests SMSInboxView in a plain Activity, backed by the in-memory telephony provider. setUp seeds
 * two threads: one whose recipient resolves to a saved contact and one whose recipient is a bare
 * number. show() attaches a new view and drains the main looper, and waitForThreads polls the
 * presenter until it holds an exact count and is no longer loading. The tests cover the permission
 * setup view, rows newest first, the sponsored row at the top, opening a thread or composing,
 * reloading on an incoming-SMS broadcast, binding and unbinding the polling service as the view is
 * attached and removed, and paging. row() shifts positions by one whenever the adapter shows a
 * sponsored row first.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldaren.rocketl.customcontent.sms.SMSPollingService;
import com.veldaren.rocketl.customcontent.sms.SMSThread;
import com.veldaren.rocketl.customcontent.sms.SMSThreadActivity;
import com.veldaren.rocketl.customcontent.sms.TelephonyTestProvider;
import com.veldaren.rocketl.Waits;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** The SMS inbox page (-306) in an activity: setup, thread list, paging, opening, incoming SMS. */
@RunWith(RobolectricTestRunner.class)
public class SMSInboxViewTest {
    /**
     * This number has a contact row, so its thread shows a name.
     */
    static final String ADA = "+15551230001";
    /**
     * This number has no contact, so its thread shows the formatted number.
     */
    static final String BOB = "+15557770002";
    static final long NOW = System.currentTimeMillis();

    Application app;
    TelephonyTestProvider provider;
    Activity activity;
    SMSInboxView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.startFor(app);
        provider = TelephonyTestProvider.register();
        provider.contact(11, "Ada Lovelace", ADA);
        // canonical address 1 is another number: thread 1's recipient is canonical address 7
        provider.address(1, "+15559990000");
        provider.address(7, ADA);
        provider.address(8, BOB);
        // Thread 1 is two minutes old and thread 2 three days old, so newest first puts thread 1
        // in row 0.
        provider.thread(1, "7", "See you soon", NOW - 120000);
        provider.thread(2, "8", "Call me", NOW - 3 * 86400000L);
        // A bare Activity hosts the view, so the view is tested without the launcher around it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void show() {
        // Each call creates a new view, so state from an earlier show() does not carry over.
        view = new SMSInboxView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForThreads(final int count) throws Exception {
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring the presenter to have stopped loading means a page that is still
                // arriving does not satisfy the wait.
                return view.mInboxPresenter.getThreads().size() == count && !view.mInboxPresenter.isLoading();
            }
        });
    }

    /** The row view of the n-th thread; row 0 is the sponsored row when an ad is shown. */
    View row(int n) {
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv);
        // View type 1 at position 0 is the sponsored row, and when it is there every thread row
        // moves down by one.
        int first = view.adapter.getItemViewType(0) == 1 ? 1 : 0;
        // Scrolling first lays the row out; RecyclerView's findViewByPosition returns null for a
        // position that is not laid out.
        rv.scrollToPosition(first + n);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.getLayoutManager().findViewByPosition(first + n);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutPermissionsTheSetupViewAsksForThem() throws Exception {
        show();
        // Without the SMS permissions, the setup view is shown instead of the list.
        assertEquals(View.VISIBLE, view.findViewById(R.id.sms_no_started).getVisibility());
        view.findViewById(R.id.sms_start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The start button requests exactly SMS_PERMS, in that order, with request code 202.
        assertEquals(202, request.requestCode);
        assertEquals(Arrays.asList(SMSInboxView.SMS_PERMS), Arrays.asList(request.requestedPermissions));

        // MainLauncher hands the granted 202 result to invalidate()
        shadowOf(app).grantPermissions(SMSInboxView.SMS_PERMS);
        // invalidate() checks the permissions again; now that they are granted, it hides the setup
        // view and loads threads.
        view.invalidate();
        assertEquals(View.GONE, view.findViewById(R.id.sms_no_started).getVisibility());
        waitForThreads(2);
    }

    @Test
    public void listsThreadsNewestFirstOpensThemAndReloadsOnIncomingSms() throws Exception {
        // The polling service is created and its binder is registered, so the view's bindService
        // connects to it.
        SMSPollingService service = Robolectric.setupService(SMSPollingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SMSPollingService.class), service.onBind(null));
        shadowOf(app).grantPermissions(SMSInboxView.SMS_PERMS);
        show();
        // onRefresh starts a load of the thread list.
        view.onRefresh();
        waitForThreads(2);
        View ada = row(0);
        assertEquals("Ada Lovelace", text(ada, R.id.sender));
        assertEquals("See you soon", text(ada, R.id.snippet));
        View bob = row(1);
        // With no contact for this number, the sender line shows the number formatted for the
        // default locale's country.
        assertEquals(PhoneNumberUtils.formatNumber(BOB, Locale.getDefault().getCountry()), text(bob, R.id.sender));
        // The three-day-old thread still gets a non-empty time label.
        assertFalse(text(bob, R.id.time).isEmpty());
        // the avatar's circle crop and tint stay on its own request, not on the activity's Glide
        assertTrue(Glide.with(activity).asDrawable().getTransformations().isEmpty());

        // the sponsored row of the ad platform comes in at row 0
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.adapter.getItemViewType(0) == 1;
            }
        });
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sponsored", text(rv.getLayoutManager().findViewByPosition(0), R.id.spon_ad_label));

        // row(0) skips the sponsored row, so this click opens thread 1. The started intent names
        // SMSThreadActivity and carries the thread as a Parcelable extra.
        row(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSThreadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", ((SMSThread) opened.getParcelableExtra("thread")).getId());
        // The compose button starts the same activity with no thread extra.
        view.findViewById(R.id.smsview_fab).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMSThreadActivity.class.getName(), compose.getComponent().getClassName());
        assertFalse(compose.hasExtra("thread"));

        // Thread 3 is dated NOW, so once the broadcast reloads the list it is the newest row.
        provider.thread(3, "8", "Are you there?", NOW);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForThreads(3);
        assertEquals("Are you there?", text(row(0), R.id.snippet));

        // taken off the window, the page lets the service go; shown again, it binds anew
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Replacing the content view detaches the inbox view, and that releases one service
        // connection.
        activity.setContentView(new View(activity));
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
        activity.setContentView(view);
        // Attaching the view again and calling invalidate binds to the service again, bringing the
        // count back.
        view.invalidate();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void pagesFiftyThreadsAtATimeUntilAnEmptyPage() throws Exception {
        // Adds 53 threads dated four days plus i minutes back, so Older 0 is the newest of them
        // and Older 52 the oldest.
        for (int i = 0; i < 53; i++) {
            provider.thread(100 + i, "8", "Older " + i, NOW - 4 * 86400000L - i * 60000);
        }
        // a thread without a snippet, on the first page, is left out and not made up for by a repeat
        provider.thread(200, "8", "", NOW - 86400000L);
        // Thread 200 is one day old, which places it between thread 1 and thread 2 and inside the
        // first page.
        shadowOf(app).grantPermissions(SMSInboxView.SMS_PERMS);
        show();
        view.invalidate();
        // The first page fills the list with 50 threads, and the bottom has not yet been reached.
        waitForThreads(50);
        assertFalse(view.mInboxPresenter.isBottomReached());
        // Scrolling to the 50th row triggers the next page.
        row(49);
        waitForThreads(55);
        // With thread 200 left out, the list runs thread 1, thread 2, then Older 0 onward, so
        // index 50 is Older 48 and the full list holds 55 threads.
        assertEquals("Older 48", view.mInboxPresenter.getThreads().get(50).getMsg());
        // Scrolling to the last row asks for another page. It comes back empty, which sets the
        // bottom-reached flag without adding threads.
        row(54);
        Waits.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.mInboxPresenter.isBottomReached();
            }
        });
        assertEquals(55, view.mInboxPresenter.getThreads().size());
        // The adapter can hold more items than threads, for example a sponsored row, so only a
        // lower bound is checked.
        assertTrue(view.adapter.getItemCount() >= 55);
    }
}
