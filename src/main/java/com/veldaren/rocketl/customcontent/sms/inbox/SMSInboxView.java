/*
 * Shows the SMS inbox as a swipe-refreshable, paginated list of threads, with a compose button and
 * a start screen shown while SMS or contact permissions are missing. The presenter is injected in
 * init and shared with the adapter, which reads its thread list, so this view only redraws when
 * results arrive. Showing the content, refreshing, a permission grant and invalidate all reload
 * from offset 0, while scrolling near the end loads further pages. Attaching hooks up the
 * presenter and ad listeners, and detaching undoes them and unbinds the polling service, whose
 * new-message callback triggers a delayed reload.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.paginate.Paginate;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.ads.InboxAdManager;
import com.veldaren.rocketl.ads.YahooAd;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.customcontent.sms.SMSPollingService;
import com.veldaren.rocketl.customcontent.sms.SMSThread;
import com.veldaren.rocketl.customcontent.sms.SMSThreadActivity;
import com.veldaren.rocketl.customcontent.sms.inbox.di.DaggerSMSInboxComponent;
import com.veldaren.rocketl.customcontent.sms.inbox.di.SMSInboxComponent;
import com.veldaren.rocketl.customcontent.sms.inbox.di.SmsInboxModule;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.List;

import javax.inject.Inject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class SMSInboxView extends RightSwipeContentView
        implements SwipeRefreshLayout.OnRefreshListener,
        InboxAdManager.OnAdRequestListener,
        InboxAdManager.OnAdRotatedListener,
        SMSPollingService.Callback, SMSInboxContract.View {
    /**
     * Checked together in hasPermissions and asked for together in requestPermissions; missing any
     * one of them keeps the start screen showing.
     */
    public static final String[] SMS_PERMS = new String[] { Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS };


    SMSThreadAdapter adapter;
    InboxAdManager mAdManager;
    /**
     * Read only in onContentShown; while it is false, a show with enableChanged requests an ad
     * set.
     */
    public boolean firstLoad;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FrameLayout notStartedView;
    private FrameLayout noContentView;
    private View mProgress;
    private SMSPollingService smsPollingService;
    private ServiceConnection serviceConnection;

    public SMSInboxView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // Injection must come first: initRecyclerView hands mInboxPresenter to the adapter and to
        // pagination, and would pass null otherwise.
        getComponent().inject(this);

        View v = LayoutInflater.from(context).inflate(R.layout.layout_smsview, this, true);
        mAdManager = InboxAdManager.getInstance();
        noContentView = (FrameLayout)v.findViewById(R.id.no_sms_content);
        notStartedView = (FrameLayout)v.findViewById(R.id.sms_no_started);
        mProgress = v.findViewById(R.id.sms_progress);
        FloatingActionButton composeButton = (FloatingActionButton)v.findViewById(R.id.smsview_fab);
        composeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SMSThreadActivity.class);
                // Opens the thread screen with no extras.
                getContext().startActivity(intent);
            }
        });
        Button startButton = (Button)v.findViewById(R.id.sms_start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("sms_setup_tapped", getContext());
                requestPermissions();
            }
        });



        Toolbar titleToolbar = (Toolbar)v.findViewById(R.id.title_bar);
        titleToolbar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long click is not consumed.
                return false;
            }
        });

        initRecyclerView(v);

        // Without software keys, the nav-bar background is hidden and the list container's bottom
        // margin is set to 0.
        if (!hasSoftwareKeys(getContext())) {
            adjustLayoutParams(v);
        }
    }
    @Override
    public String getType() {
        return "sms";
    }

    @Override
    public long getCustomScreenId() {
        return -306L;
    }

    @Override
    public boolean onContentShown(boolean enableChanged) {
        // An ad set is requested on show only when enableChanged is true and firstLoad is false,
        // while the threads reload on every show.
        if (!firstLoad && enableChanged) {
            mAdManager.requestAdSet();
        }
        fetchThreads();
        Utils.trackEvent("app_impression", getContext(), "email_widget", false);
        return super.onContentShown(enableChanged);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    public void invalidate() {
        // Hides the start screen first; fetchThreads shows it again if permissions are still
        // missing.
        notStartedView.setVisibility(View.GONE);
        fetchThreads();
    }

    private void initRecyclerView(View v) {
        adapter = new SMSThreadAdapter(mInboxPresenter);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl);
        refreshLayout.setOnRefreshListener(SMSInboxView.this);
        // The next page is asked for at the number of threads already held, and starts after the
        // rows read for them. Loading triggers within 5 items of the end and stops once the
        // presenter reports an empty page.
        Paginate.with(recyclerView, new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                mInboxPresenter.fetchThreads(mInboxPresenter.getThreads().size());
            }

            @Override
            public boolean isLoading() {
                return mInboxPresenter.isLoading();
            }

            @Override
            public boolean hasLoadedAllItems() {
                return mInboxPresenter.isBottomReached();
            }
        }).setLoadingTriggerThreshold(5)
                .addLoadingListItem(true)
                .build();
    }
    private void adjustLayoutParams(View v) {
        v.findViewById(R.id.nav_bar_bg).setVisibility(View.GONE);
        View container = v.findViewById(R.id.inbox_container);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.bottomMargin = 0;
        container.setLayoutParams(layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Results reach this view only while it is attached, because the presenter skips the view
        // callbacks while no view is set.
        mInboxPresenter.attachView(this);

        if (mAdManager != null) {
            mAdManager.addOnAdRequestListener(this);
            mAdManager.addOnAdRotatedListener(this);
        }

        // Requested on every attach. The start screen is only ever shown here; fetchThreads is
        // what hides it.
        mAdManager.requestAdSet();
        if (!hasPermissions()) {
            notStartedView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops this view from the presenter, so later results update only the presenter's list.
        mInboxPresenter.detachView();
        if (smsPollingService != null) {
            // The callback is removed before the binding is dropped.
            smsPollingService.unregisterCallback(this);
        }
        // Unbound here; the next fetchThreads binds again.
        if (serviceConnection != null) {
            getContext().unbindService(serviceConnection);
            serviceConnection = null;
            smsPollingService = null;
        }
        mAdManager.removeOnAdRequestListener(this);
        mAdManager.removeOnAdRotatedListener(this);
    }

    /**
     * Binds to the polling service so new messages trigger a reload. The callback is registered
     * only when the binder is the expected type. The connection is kept so that detaching unbinds
     * it.
     */
    void bindToService() {
        getContext().bindService(new Intent(getContext(), SMSPollingService.class),
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        if (service instanceof SMSPollingService.SMSPollingBinder) {
                            smsPollingService = ((SMSPollingService.SMSPollingBinder )service).getService();
                            smsPollingService.registerCallback(SMSInboxView.this);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                }, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onMessageReceived() {
        Timber.d("Message Received");
        // The Handler is tied to the looper of the thread delivering this callback. After 2000 ms
        // it reloads from offset 0 straight through the presenter, without the permission check in
        // fetchThreads.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInboxPresenter.fetchThreads(0);
            }
        }, 2000);
    }

    @Override
    public void onMessageRejected() {

    }

    @Override
    public void onRefresh() {
        mAdManager.requestAdSet();
        // The spinner is stopped by onFetchThreadsSuccess or onFetchThreadsError.
        refreshLayout.setRefreshing(true);
        fetchThreads();
    }

    /**
     * Loads only when permissions are held. The polling service is bound by the first such call
     * while no binding is held, and every call reloads from offset 0.
     */
    void fetchThreads() {
        boolean granted = hasPermissions();
        // The start screen follows the current permission state on every call.
        notStartedView.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted) {
            if (serviceConnection == null) {
                bindToService();
            }
            mInboxPresenter.fetchThreads(0);
        }
    }


    protected boolean hasPermissions() {
        return EasyPermissions.hasPermissions(getContext(), SMS_PERMS);
    }

    private void requestPermissions() {
        // getContext must be an Activity or the cast throws. The result of request code 202 reaches
        // MainLauncher, whose onPermissionsGranted calls invalidate(), which loads the threads.
        Activity activity = (Activity)getContext();
        EasyPermissions.requestPermissions(activity, "Please grant SMS Launcher access to your Messages in order to continue", 202, SMS_PERMS);
    }

    /**
     * Carries the same request code, 202, that requestPermissions uses, and reloads through
     * fetchThreads, which checks permissions again.
     */
    @AfterPermissionGranted(202)
    public void afterPermissionRequested(boolean hasPermission) {
        fetchThreads();
    }

    @Override
    public void onSuccess(boolean changedActive) {

    }

    @Override
    public boolean onAdRotated(YahooAd yahooAd) {
        // The rotated ad goes to the adapter, and every row is redrawn.
        adapter.setYahooAd(yahooAd);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onFetchThreadsSuccess(List<SMSThread> threads, int offset) {
        // threads and offset go unused: the adapter already reads the presenter's list, so
        // stopping the spinner and doing a full redraw is enough.
        refreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onFetchThreadsError(Throwable throwable) {
        // Only the spinner is stopped; the list keeps what it had.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Builds a new component from the application's app component on each call, and the cast
     * throws unless the application context is a LauncherApp; init calls it once to inject this
     * view.
     */
    public SMSInboxComponent getComponent(){
        return DaggerSMSInboxComponent.builder()
                .appComponent(((LauncherApp) getContext().getApplicationContext()).getAppComponent())
                .smsInboxModule(new SmsInboxModule()).build();

    }

    /**
     * Set by injection in init and read by the adapter and pagination; it is package-private so
     * the members injector in this package can assign it.
     */
    @Inject
    SMSInboxContract.Presenter mInboxPresenter;
}
