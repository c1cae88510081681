/*
 * Exercises the inbox page (-301) against GmailStandIn, the AdPlatform ad server, the local mail
 * store and InboxPollingService. The page is hosted either in DummyInboxIconActivity through
 * open() or in MainLauncher. Tests drive it by clicks, by passing permission and activity results
 * by hand, and by polling adapter contents with until. The static adDisplayed field is shared by
 * every instance, so setUp clears it. Adapter positions include a sponsored row once an ad is
 * shown, while getItems holds only mails, so row indexes shift by one.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.ads.InboxAdManager;
import com.veldaren.rocketl.ads.YahooAd;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AdPlatform;
import standin.GmailStandIn;

import static com.veldaren.rocketl.customcontent.email.MailTests.ACCOUNT;
import static com.veldaren.rocketl.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox page (-301), in a plain activity or in MainLauncher, against the stand-in Gmail
 * endpoint and ad platform, with the local store and the poller behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxCustomContentViewTest {

    private Application app;
    private GmailStandIn mailbox;
    private InboxCustomContentView page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mailbox = MailTests.mailbox(app);
        // adDisplayed is static and outlives each test; clearing it keeps an ad from an earlier
        // test from adding a sponsored row here.
        InboxCustomContentView.adDisplayed = null;
    }

    /** The page in an activity of the app, attached to its window; waits for the first page of mail. */
    private void open() throws Exception {
        // The page needs a host activity and a window, so it is built inside a set-up activity and
        // then made that activity's content.
        Activity host = Robolectric.buildActivity(DummyInboxIconActivity.class).setup().get();
        page = new InboxCustomContentView(host);
        host.setContentView(page);
        // 20 is the size of the first page of mail.
        waitForMails(20);
    }

    private void waitForMails(final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for an exact count, so a page that overshoots makes the wait fail instead
                // of passing early.
                return page.adapter.getItems().size() == count;
            }
        });
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.inbox_rv);
        // Robolectric does no real layout, so the list is measured and laid out at 480×800 to
        // create view holders. Only positions that fit in that area get a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    @Test
    public void listsTheInboxNewestFirstAndStoresEachMail() throws Exception {
        MailTests.signIn(app);
        open();

        assertEquals(View.GONE, page.notStartedView.getVisibility());
        assertEquals(ACCOUNT, ((Toolbar) page.findViewById(R.id.inbox_toolbar)).getTitle());
        // getItemCount counts adapter rows, which would be 21 with a sponsored row; 20 means no ad
        // is shown yet.
        assertEquals(20, page.adapter.getItemCount()); // no sponsored row before an ad set
        View first = row(0);
        CharSequence sender = text(first, R.id.sender);
        assertEquals("Ada Lovelace", sender.toString().trim());
        // The first row's sender carries exactly one StyleSpan, while row 1's sender has none.
        assertEquals(1, ((Spanned) sender).getSpans(0, sender.length(), StyleSpan.class).length);
        assertEquals("Lunch on Friday?", text(first, R.id.subject).toString());
        assertTrue(text(first, R.id.snippet).toString().startsWith("Shall we try the new place"));
        assertEquals("06/01/2024", text(first, R.id.time).toString());
        assertFalse(text(row(1), R.id.sender) instanceof Spanned
                && ((Spanned) text(row(1), R.id.sender)).getSpans(0, 1, StyleSpan.class).length > 0);

        // The mail shown first was also written to the local store along with its account, history
        // id and Message-Id header.
        Mail stored = new EmailDataLocalImpl(app).getEmail(page.adapter.getItems().get(0).id).toMail();
        assertEquals(ACCOUNT, stored.accountId);
        assertTrue(stored.historyId > 0);
        assertTrue(stored.headerMessageID.startsWith("<"));

        page.findViewById(R.id.inbox_compose_fab).performClick();
        assertEquals(EmailComposerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesToTheEndOfTheInbox() throws Exception {
        MailTests.signIn(app);
        open();
        // After only the first 20 mails, more are expected.
        assertFalse(page.hasLoadedAllItems());

        ((RecyclerView) page.findViewById(R.id.inbox_rv)).scrollToPosition(19);
        waitForMails(22);
        assertTrue(page.hasLoadedAllItems());
        assertEquals("Weekend hike (3)", page.adapter.getItems().get(21).subject);
    }

    @Test
    public void setupViewAsksForAccountsThenTheChosenAccountIsKept() throws Exception {
        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        // -301 selects the inbox page; idling lets the launcher attach it as its first right-swipe
        // view.
        launcher.moveToCustomContentScreen(-301L, false);
        shadowOf(Looper.getMainLooper()).idle();
        page = (InboxCustomContentView) launcher.rightSwipeContentViews.get(0);
        // No permission and no chosen account yet, so the setup view shows.
        assertEquals(View.VISIBLE, page.notStartedView.getVisibility());

        page.findViewById(R.id.inbox_start).performClick();
        // The start button asks for GET_ACCOUNTS with request code 1003. Robolectric does not
        // answer, so the grant and its callback are supplied by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        launcher.onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the account chooser opens for result code 1000; its result names the
        // account to use.
        ShadowActivity.IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitForMails(20);
        assertEquals(View.GONE, page.notStartedView.getVisibility());
        // The chosen name is kept in default preferences under "accountName".
        assertEquals(ACCOUNT, PreferenceManager.getDefaultSharedPreferences(app).getString("accountName", null));

        // a tapped mail opens for result 115; its return reloads the inbox
        row(InboxCustomContentView.adDisplayed != null ? 1 : 0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(115, opened.requestCode);
        // The detail screen is opened for result 115 with the mail id as an extra.
        assertEquals(page.adapter.getItems().get(0).id, opened.intent.getStringExtra("extra_mail_id"));
        // A mail delivered before the result comes back must appear at the top once the result
        // triggers a reload.
        final String delivered = mailbox.deliver("From: Carol <carol@example.org>\r\nSubject: Fresh\r\n\r\nNew.");
        shadowOf(launcher).receiveResult(opened.intent, Activity.RESULT_OK, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return delivered.equals(page.adapter.getItems().get(0).id);
            }
        });

        // a restart restores it
        InboxCustomContentView restarted = new InboxCustomContentView(launcher);
        // A new page built on the same activity reads the saved account name back into its
        // credentials.
        assertEquals(ACCOUNT, restarted.getCredentials().getSelectedAccountName());
    }

    @Test
    public void accountResultCodesReachThePresenter() throws Exception {
        // With the permission already granted, attaching the page opens the chooser at once
        // without a setup click.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity host = Robolectric.buildActivity(DummyInboxIconActivity.class).setup().get();
        page = new InboxCustomContentView(host);
        host.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        // with the permission the chooser opens; cancelled, the setup view offers it again and covers compose
        assertEquals(1000, shadowOf(host).getNextStartedActivityForResult().requestCode);
        // Code 1000 is handled (true) even when cancelled; no account is selected and the setup
        // view returns.
        assertTrue(page.handleActivityResult(1000, Activity.RESULT_CANCELED, null));
        assertNull(page.getCredentials().getSelectedAccountName());
        assertEquals(View.VISIBLE, page.notStartedView.getVisibility());
        // Clearing the queue makes the later null check mean that the touch started nothing.
        shadowOf(app).clearNextStartedActivities();
        int[] fab = new int[2];
        page.findViewById(R.id.inbox_compose_fab).getLocationInWindow(fab);
        // Real down/up events 5 px inside the FAB go through the decor view, so whatever view lies
        // on top receives them. performClick would skip that and reach the FAB directly.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            host.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fab[0] + 5, fab[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        page.findViewById(R.id.inbox_start).performClick();
        assertEquals(1000, shadowOf(host).getNextStartedActivityForResult().requestCode);
        // An unknown request code such as 203 is not handled and returns false.
        assertFalse(page.handleActivityResult(203, Activity.RESULT_OK, null));

        // Both the preference and the credential are set so that the consent and Play services
        // results can go on to load the inbox.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountName", ACCOUNT).commit();
        page.getCredentials().setSelectedAccountName(ACCOUNT);
        // consent (1001) and Play services (1002) given: the inbox loads
        assertTrue(page.handleActivityResult(1002, Activity.RESULT_OK, null));
        assertTrue(page.handleActivityResult(1001, Activity.RESULT_OK, null));
        waitForMails(20);
    }

    @Test
    public void pollerStoresAndNotifiesNewMailAndRefreshesThePage() throws Exception {
        MailTests.signIn(app);
        // an account without stored mail comes first and is skipped
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account("other@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account(ACCOUNT, "com.google"));
        ServiceController<InboxPollingService> poller = Robolectric.buildService(InboxPollingService.class);
        // Registers the service's binder for its intent, so the page's bindService connects to
        // this uncreated controller's service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(InboxPollingService.getIntent(),
                new ComponentName(app, InboxPollingService.class), poller.get().onBind(null));
        open();
        // Binding hands the page to the service as its callbacks object.
        assertEquals(page, poller.get().callbacks);

        final String id = mailbox.deliver("From: Carol <carol@example.org>\r\nSubject: Fresh news\r\n"
                + "Message-Id: <fresh@example.org>\r\nContent-Type: text/plain\r\n\r\nJust arrived.");
        // Creating the service starts a poll that finds the mail just delivered.
        poller.create();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The count stays at 20 while the new mail moves to the top, so the page reloads
                // its list instead of appending.
                return page.adapter.getItemCount() == 20 && id.equals(page.adapter.getItems().get(0).id);
            }
        });
        Mail stored = new EmailDataLocalImpl(app).getEmail(id).toMail();
        assertEquals("<fresh@example.org>", stored.headerMessageID);
        // A single new mail is its own thread, so its thread id equals its message id.
        assertEquals(id, stored.threadId);
        assertFalse(stored.read);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 245 is the notification id the poller posts under. Its title counts the new mails and
        // names the account.
        Notification notification = shadowOf(nm).getNotification(245);
        assertEquals("1 New Message (" + ACCOUNT + ")", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification sends VIEW_INBOX to MainLauncher.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.xdev.messenger.plus.action.VIEW_INBOX", opens.getAction());
        assertEquals(MainLauncher.class.getName(), opens.getComponent().getClassName());

        // destroyed, it queues no further poll
        poller.destroy();
        // This holds only if no task is scheduled 60 seconds or more ahead of now.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 60000);
    }

    @Test
    public void sponsoredRowShowsTheLeastShownAdAndOpensItsLink() throws Exception {
        MailTests.signIn(app);
        open();
        // A baseline count, so a new impression can be told apart from earlier ones.
        int impressions = AdPlatform.impressions().size();
        // A refresh also requests an ad set; the ad row, the 21st row and its impression ping all
        // arrive asynchronously.
        page.onRefresh();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return InboxCustomContentView.adDisplayed != null && page.adapter.getItemCount() == 21
                        && AdPlatform.impressions().size() > impressions;
            }
        });
        View sponsored = row(0);
        assertEquals("Sponsored", text(sponsored, R.id.spon_ad_label).toString());
        String from = InboxCustomContentView.adDisplayed.from;
        // A null sender is shown as an empty string.
        assertEquals(from == null ? "" : from, text(sponsored, R.id.spon_sender).toString());
        List<Map<String, String>> pings = AdPlatform.impressions();
        // The click URL carries the ad id that was reported in the latest impression.
        assertTrue(InboxCustomContentView.adDisplayed.clickUrl.contains("adid=" + pings.get(pings.size() - 1).get("adid")));
        // The first mail moves to row 1, below the sponsored row.
        assertEquals("Lunch on Friday?", text(row(1), R.id.subject).toString());

        sponsored.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The click opens the ad's click URL with ACTION_VIEW.
        assertEquals(InboxCustomContentView.adDisplayed.clickUrl, opened.getDataString());

        // a request that fails (an address the platform does not serve) keeps the ad shown
        YahooAd shown = InboxCustomContentView.adDisplayed;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Appending "/down" to the stored server URL makes the next ad request fail.
        prefs.edit().putString("server_url", prefs.getString("server_url", null) + "/down").commit();
        final InboxAdManager ads = InboxAdManager.getInstance();
        ads.requestAdSet();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The private adRequestTask is read by reflection, so the test waits for the
                // request to finish instead of guessing a delay.
                return ReflectionHelpers.<AsyncTask>getField(ads, "adRequestTask").getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        assertEquals(shown, InboxCustomContentView.adDisplayed);
    }
}
