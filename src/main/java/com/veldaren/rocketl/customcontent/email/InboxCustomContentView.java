/*
 * Email page of the launcher's side screen. The page shows a setup view until an account is
 * chosen, then a paged mail list with pull-to-refresh, rotating sponsored items and a compose
 * button. Two presenters drive it: the inbox presenter holds the mails and loading state that the
 * adapter and paginator read, and the account presenter handles credentials, account choice and
 * permission steps. initializeInbox is the single entry point that decides what to show, and
 * attach, refresh, account callbacks and the polling service all funnel into it. Activity results
 * arrive through handleActivityResult and are keyed by request codes 115, 1000, 1001, 1002 and
 * 1003.
 */
package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.paginate.Paginate;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.ads.InboxAdManager;
import com.veldaren.rocketl.ads.YahooAd;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity;
import com.veldaren.rocketl.customcontent.email.inbox.DaggerInboxComponent;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.customcontent.email.inbox.InboxComponent;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class InboxCustomContentView extends RightSwipeContentView implements
        SwipeRefreshLayout.OnRefreshListener, Paginate.Callbacks, InboxAdManager.OnAdRequestListener,
        InboxAdManager.OnAdRotatedListener, InboxPollingService.Callbacks,
        GMailAccountContract.GMailAccountView, InboxContract.InboxView {


    public static final String TAG = InboxCustomContentView.class.getSimpleName();
    private SwipeRefreshLayout refreshLayout;

    MailAdapter adapter;

    InboxAdManager inboxAdManager;

    /**
     * Static, so every inbox view and the adapter's sponsored-click handler share the last ad the
     * manager rotated in.
     */
    public static YahooAd adDisplayed = null;

    boolean firstEmailLoad;

    FrameLayout notStartedView;

    private Toolbar userToolbar;

    InboxContract.InboxPresenter mInboxPresenter;
    GMailAccountContract.GMailAccountPresenter mGmailAccountPresenter;
    private Intent activityResultIntent;
    private Context context;
    private InboxPollingService pollingService;

    public InboxComponent getComponent() {
        return DaggerInboxComponent.builder()
                .appComponent(((LauncherApp) getContext().getApplicationContext()).getAppComponent())
                .build();
    }

    /**
     * The presenter must be attached before initializeInbox, because that method may call
     * fetchLabels, whose results are delivered back to this view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mInboxPresenter.attachView(this);

        if (inboxAdManager != null) {
            inboxAdManager.addOnAdRequestListener(this);
            inboxAdManager.addOnAdRotatedListener(this);

        }

        initializeInbox();

    }


    /**
     * Stops the spinner right away instead of waiting for the fetch, then refetches from offset 0
     * alongside a fresh ad set.
     */
    @Override
    public void onRefresh() {
        Utils.trackEvent("request_ad_set", getContext(), "ptr", false);
        inboxAdManager.requestAdSet();
        refreshLayout.setRefreshing(false);
        Log.d(TAG, "initializeInbox: onActivityResult:Ptr");
        fetchMailsFromTop();
    }

    @Override
    public void onSuccess(boolean adSetChanged) {
    }

    /**
     * Redraws every row so the adapter picks up the new static ad.
     */
    @Override
    public boolean onAdRotated(YahooAd ad) {
        adDisplayed = ad;
        getAdapter().notifyDataSetChanged();
        return true;
    }

    @Override
    public void invalidate() {
        Log.d(TAG, "initializeInbox: invalidate");
        initializeInbox();
    }

    @Override
    public String getType() {
        return "email";
    }

    @Override
    public long getCustomScreenId() {
        return -301;
    }

    /**
     * An ad set is requested only on the first showing while firstEmailLoad is false. The
     * impression event is tracked on every showing.
     */
    @Override
    public boolean onContentShown(boolean firstTime) {
        if (!firstEmailLoad && firstTime) {
            Utils.trackEvent("request_ad_set", getContext(), "content_shown", false);

            inboxAdManager.requestAdSet();
        }

        Utils.trackEvent("app_impression", getContext(), "email_widget", false);

        return super.onContentShown(firstTime);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInboxPresenter.detachView(this);
        inboxAdManager.removeOnAdRequestListener(this);
        inboxAdManager.removeOnAdRotatedListener(this);
    }

    /**
     * Passes a null context to the superclass and sets up no presenters, adapter or views.
     */
    protected InboxCustomContentView() {
        super(null);

    }

    /**
     * Inflates the page and joins its parts: the presenters (the account restored from
     * "accountName"), the mail list with its pager and pull-to-refresh, the ad manager, the setup
     * view and the compose button.
     */
    public InboxCustomContentView(Context context) {
        super(context);
        this.context = context;
        mInboxPresenter = getComponent().getInboxPresenter();
        mGmailAccountPresenter = new GMailAccountPresenterImpl(this,
                PreferenceManager.getDefaultSharedPreferences(context).getString("accountName", null));
        inboxAdManager = InboxAdManager.getInstance();

        View v = LayoutInflater.from(context).inflate(R.layout.layout_inbox, this, true);
        notStartedView = (FrameLayout) v.findViewById(R.id.inbox_not_started);
        v.findViewById(R.id.inbox_start).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccount(false);
            }
        });
        userToolbar = (Toolbar) v.findViewById(R.id.inbox_toolbar);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.inbox_srl);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.inbox_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(getAdapter());
        // Calls onLoadMore once the list scrolls within 5 items of its end, and shows a loading
        // row while isLoading returns true.
        Paginate.with(recyclerView, this).setLoadingTriggerThreshold(5).addLoadingListItem(true).build();
        v.findViewById(R.id.inbox_compose_fab).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), EmailComposerActivity.class));
            }
        });
    }

    /**
     * The arguments are not used. The adapter reads mails straight from the inbox presenter, so a
     * full refresh is enough.
     */
    @Override
    public void onFetchMailsSuccess(List<Mail> mails, int offset) {
        refreshLayout.setRefreshing(false);
        getAdapter().notifyDataSetChanged();
    }

    /** A missing consent is asked for with request code 1001. */
    @Override
    public void onFetchMailsError(Throwable error) {
        refreshLayout.setRefreshing(false);
        // Only an Activity context can start the consent screen; otherwise the error is dropped
        // once the spinner stops.
        if (error instanceof UserRecoverableAuthIOException && getContext() instanceof Activity) {
            ((Activity) getContext()).startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), 1001);
        }
    }

    /** Starts the poller and takes its refresh callbacks. */
    private void bindToPollingService() {
        // Starting the service as well as binding to it keeps the poller running after this
        // binding ends.
        getContext().startService(InboxPollingService.getIntent());
        getContext().bindService(InboxPollingService.getIntent(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof InboxPollingService.InboxPollingBinder) {
                    pollingService = ((InboxPollingService.InboxPollingBinder) service).getService();
                    // From here on, each poll result calls onRefresh(int), which reruns
                    // initializeInbox.
                    pollingService.callbacks = InboxCustomContentView.this;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                pollingService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Always returns false, so touches this view does not consume itself go on to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return false;
    }

    /**
     * Never intercepts, so children get every event. ACTION_UP gives the parent back the right to
     * intercept that a child may have revoked during a scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_UP:
                // Let the parent intercept touch events again.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return false;
    }

    /**
     * Created lazily on first use, which is in the constructor. It reads mails from the inbox
     * presenter, so the presenter must already be set.
     */
    private MailAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MailAdapter(mInboxPresenter);
            adapter.setSponsoredClickListener(new MailAdapter.SponsoredClickEvent() {
                @Override
                public void onSponsoredClicked() {
                    if (!TextUtils.isEmpty(adDisplayed.clickUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(adDisplayed.clickUrl));
                        getContext().startActivity(intent);
                    }
                }
            });

            adapter.setMailClickListener(new MailAdapter.MailClickEvent() {
                @Override
                public void onMailClicked(Mail message) {
                    Utils.trackEvent("email_message_tapped", getContext());
                    // Request code 115 comes back through handleActivityResult, which refetches
                    // the list from the top.
                    Intent intent = EmailDetailActivity.getIntent(getContext(), message);
                    ((MainLauncher)getContext()).startActivityForResult(intent, 115);
                }
            });
        }

        return adapter;
    }

    // get accounts if no account yet
    @AfterPermissionGranted(1003)
    public void chooseAccount(boolean isActivityOnCreate) {
        mGmailAccountPresenter.chooseAccount(isActivityOnCreate);
    }

    @Override
    public boolean hasAccountPermissions() {
        return EasyPermissions.hasPermissions(
                getContext(), Manifest.permission.GET_ACCOUNTS);
    }


    @Override
    public void doShowAccountChooser() {
        Intent mAccountChooserIntent;
        // The chooser is launched only from an Activity context, otherwise nothing happens. Its
        // result code 1000 reaches the presenter through the default branch of handleActivityResult.
        if (getContext() instanceof Activity) {
            mAccountChooserIntent = mGmailAccountPresenter.getCredentials().newChooseAccountIntent();
            ((Activity) getContext()).startActivityForResult(
                    mAccountChooserIntent, 1000);
        }
    }

    /**
     * Uses request code 1003, the code chooseAccount is tagged with.
     */
    @Override
    public void doRequestAccountPermission() {
        MainLauncher mainLauncher = (MainLauncher) getContext();
        ActivityCompat.requestPermissions(mainLauncher,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                1003);
    }

    public GoogleAccountCredential getCredentials() {

        return mGmailAccountPresenter.getCredentials();
    }

    /**
     * The intent is stored first because the account presenter may call getAccountRequestResult
     * while it handles the result. For example, a result for code 1000 goes to the default branch,
     * and the chosen name is then read from this intent.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultIntent = data;
        boolean handled = false;
        switch (requestCode) {
            case 115:
                fetchMailsFromTop();
                handled = true;
                break;
            default:
                handled = mGmailAccountPresenter.onActivityResult(requestCode, resultCode);
        }
        return handled;
    }

    @Override
    public String getAccountRequestResult() {
        return activityResultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    }

    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        // Codes that are not user-resolvable show nothing, and the inbox stays uninitialized.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context.getApplicationContext());
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (getContext() instanceof Activity) {
            // This code comes back through handleActivityResult to the account presenter.
            final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
            Dialog dialog = apiAvailability.getErrorDialog(
                    (Activity) getContext(),
                    connectionStatusCode,
                    REQUEST_GOOGLE_PLAY_SERVICES);
            dialog.show();
        }
    }

    /**
     * Worked paths: without Play Services, a resolution dialog is shown. With no account and no
     * GET_ACCOUNTS permission, the setup view appears and its button starts account choice. With
     * no account but the permission granted, the chooser starts at once. With an account but no
     * network, the setup view is hidden and nothing is fetched. With an account and a network, the
     * account name becomes the title, labels are fetched and the poller is bound once.
     */
    private void initializeInbox() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else {
            String accountName = mGmailAccountPresenter.getCredentials().getSelectedAccountName();

            if (accountName == null) {
                if (!EasyPermissions.hasPermissions(getContext(),
                        Manifest.permission.GET_ACCOUNTS)) {
                    notStartedView.setVisibility(VISIBLE);
                } else {
                    chooseAccount(false);
                }
            } else {
                if (!isDeviceOnline()) {
                    notStartedView.setVisibility(GONE);
                    Log.d(TAG, "No network connection available.");
                } else {
                    notStartedView.setVisibility(GONE);
                    userToolbar.setTitle(accountName);
                    mInboxPresenter.fetchLabels();
                    // pollingService stays null until the connection completes, so a second call
                    // in that window can bind again.
                    if (pollingService == null) {
                        bindToPollingService();
                    }
                }
            }
        }
    }

    private void fetchMailsFromTop() {
        mInboxPresenter.fetchMails(0); // Reset and fetch.
    }

    /**
     * The offset is the number of mails already held; for example, with 20 loaded the next page is
     * requested from 20. Detached views skip the fetch.
     */
    @Override
    public void onLoadMore() {
        if (isAttachedToWindow())
            mInboxPresenter.fetchMails(mInboxPresenter.getMails().size());
    }

    @Override
    public boolean isLoading() {
        return mInboxPresenter.isLoadingMails();
    }

    @Override
    public boolean hasLoadedAllItems() {
        return mInboxPresenter.isInboxEndReached();
    }

    /**
     * The count from the poller is ignored; the whole initialization path runs again.
     */
    @Override
    public void onRefresh(int count) {
        initializeInbox();
    }

    public static Intent getStartIntent() {
        return new Intent(LauncherApp.application, MainLauncher.class)
                .putExtra("event", "inbox_notification_tapped")
                .setAction("com.xdev.messenger.plus.action.VIEW_INBOX");
    }

    /**
     * FLAG_UPDATE_CURRENT makes an existing pending intent with request code 114 take the current
     * extras instead of keeping its old ones.
     */
    public static PendingIntent getPendingIntent() {
        return PendingIntent.getActivity(LauncherApp.application, 114, getStartIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs only when the remote flag is on, and only if this package is not yet an enabled
     * notification listener; in that case it shows a toast and opens the listener settings. Any
     * exception, such as the context not being the launcher activity, is printed and swallowed.
     */
    private void initNotifListenerService() {
        try {
            MainLauncher mainLauncher = ((MainLauncher) context);
            LauncherApp app = (LauncherApp) mainLauncher.getApplication();

            boolean serviceEnabled = app.mFirebaseRemoteConfig.getBoolean("notification_listener_service_enabled");

            if (serviceEnabled) {
                Set<String> enabledPackages = NotificationManagerCompat.getEnabledListenerPackages(context.getApplicationContext());

                boolean enabled = enabledPackages.contains(context.getPackageName());

                if (!enabled) {
                    Toast.makeText(context.getApplicationContext(), "Please allow " + context.getString(R.string.app_name) + " notification access.", Toast.LENGTH_LONG).show();
                    // Below API 22 the settings action is used as a literal string, because the
                    // Settings constant only exists from that level on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } else {
                        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is saved under the same "accountName" key that the constructor reads, so the choice
     * survives a rebuild of the view.
     */
    @Override
    public void onAccountPicked(String accountName) {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("accountName", accountName);
        editor.apply();

        Utils.trackEvent("email_account_changed", LauncherApp.application);
        initializeInbox();
        initNotifListenerService();

    }

    @Override
    public void onAccountPermissionGranted() {
        mGmailAccountPresenter.onAccountPermissionGranted();
    }

    @Override
    public void onPlayServicesAvailable() {
        initializeInbox();
    }

    /**
     * Called once the user grants the account's authorization, so the inbox can now load.
     */
    @Override
    public void onAccountAuthorized() {
        Utils.trackEvent("email_account_added", LauncherApp.application);
        Log.d(TAG, "initializeInbox: onActivityResult:RequestAuth");
        initializeInbox();
    }

}
