package com.veldaren.rocketl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.search.SearchNotification;
import com.xdev.messenger.plus.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * NotifForegroundService
 * - used to have a quick search bar on the notification center at all times
 */
public class NotifForegroundService extends Service implements TrendingKeywordsManager.Callbacks {
    /**
     * SEARCH_BAR_ID - quick search bar notification id
     * REQUEST_CODE_SEARCH_BAR - intent (notification bar) click request code
     */
    private static final Integer SEARCH_BAR_ID = 8675309;
    /**
     * With one fixed request code and FLAG_UPDATE_CURRENT, every rebuild updates the extras of the
     * same PendingIntent rather than creating another.
     */
    private static final Integer REQUEST_CODE_SEARCH_BAR = 808;

    /**
     * notificationManager - notification manager used to configure Notification Center
     * searchBarBasic - basic view of search bar (without buzzwords)
     * searchBarExpanded - expanded view of search bar (with buzzwords)
     * searchbarBuilder - search bar notification builder
     * searchBarChannelId - search bar channel id (needed for Android O)
     * handler - runs the buzzword refresh loops on the main thread
     */
    private NotificationManager notificationManager;
    private RemoteViews searchBarBasic;
    private RemoteViews searchBarExpanded;
    private NotificationCompat.Builder searchbarBuilder;
    private String searchBarChannelId;
    private Handler handler;

    /**
     * mBinder - local binder for Service Connections
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder { }

    /**
     * onCreate
     *
     * called on service creation
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        searchBarBasic = new RemoteViews(getPackageName(), R.layout.notification_search_bar_basic);
        searchBarExpanded = new RemoteViews(getPackageName(), R.layout.notification_search_bar_expanded);
        // The id is "<package>.Notification", so package a.b gives "a.b.Notification". The builder
        // and the O channel must share this id, or the bar posts to a channel that does not exist.
        searchBarChannelId = LauncherApp.application.getPackageName() + "." + Notification.class.getSimpleName();
        searchbarBuilder = new NotificationCompat.Builder(this, searchBarChannelId);
        handler = new Handler();
    }

    /**
     * onStartCommand
     * called on service start
     * @param intent start intent
     * @param flags start flags
     * @param startId start id
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start posts the bar and the search notification, registers this service again and
        // begins one more five-minute refresh loop.
        initSearchBarChannel();
        // Posted after the bar, whose start cancels all of the app's notifications.
        new SearchNotification(this).showNotification();
        TrendingKeywordsManager.getInstance().register(this);
        initBuzzWordTimer();

        // START_STICKY has the system recreate the service after it is killed. The redelivered
        // intent may be null, and this method never reads it.
        return START_STICKY;
    }

    /**
     * onLoaded - load trending words once the keywords manager has loaded them
     */
    @Override
    public void onLoaded(TrendingKeywordsManager tkm) {
            loadTrendingKeywords(tkm);
    }

    /**
     * onBind
     *
     * called on service binding
     * @param intent bind intent
     * @return mBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * onDestroy
     * called on service destruction: stops the refresh loops and the keyword callbacks that
     * onStartCommand began
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        TrendingKeywordsManager.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * configNotificationFlags
     * set notification flags for notification
     * @param notif notification
     * @return configured notification
     */
    private Notification configNotificationFlags(Notification notif) {
        // Flags are OR'ed onto those build() already set. ONGOING_EVENT and NO_CLEAR keep the bar
        // from being swiped away or removed by clear-all.
        notif.flags |= Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR;
        return notif;
    }

    /**
     * initBuzzWordTimer
     * initializes buzzword timer to clear and populate
     */
    private void initBuzzWordTimer() {
        // 5 minutes converts to 300000 ms.
        long delay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
        // The Handler, made in onCreate, binds to the main thread's looper. The first load runs at
        // once, and each run then schedules the next one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadTrendingKeywords(TrendingKeywordsManager.getInstance());
                handler.postDelayed(this, delay);
            }
        });
    }

    /**
     * initSearchBarChannel
     * initialized search bar notification channel for Android O
     */
    private void initSearchBarChannel() {
        try {
            // if API >= O
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = getSearchBarChannel();
                notificationManager.createNotificationChannel(channel);
            }

            PendingIntent pendingIntent = getNotifPendingClick();
            try {
                Notification notification = getSearchBarNotification(pendingIntent);
                // cancelAll removes every notification this app has posted, not only an earlier
                // bar, before the bar is shown.
                notificationManager.cancelAll();
                notificationManager.notify(SEARCH_BAR_ID, configNotificationFlags(notification));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * getSearchBarNotification
     * create the actual quick search bar
     * @param searchBarPendingIntent pending intent on click
     * @return search bar notification
     */
    private Notification getSearchBarNotification(PendingIntent searchBarPendingIntent) throws Exception {
            // The builder is shared, so each call reapplies every setting. The returned
            // Notification reflects whatever searchBarExpanded currently holds.
            searchbarBuilder.setOnlyAlertOnce(true);
            searchbarBuilder.setAutoCancel(false);
            searchbarBuilder.setLocalOnly(true);
            searchbarBuilder.setOngoing(true);
            // PRIORITY_MAX only affects devices before O. On O and later, the channel's importance
            // governs.
            searchbarBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            searchbarBuilder.setSmallIcon(R.drawable.ic_notification_bar);
            searchbarBuilder.setContent(searchBarBasic);
            searchbarBuilder.setCustomBigContentView(searchBarExpanded);
            searchbarBuilder.setContentIntent(searchBarPendingIntent);

        return searchbarBuilder.build();
    }

    /**
     * getNotifPendingClick
     * @return search bar pending click
     */
    private PendingIntent getNotifPendingClick() {
        // intent
        Intent searchBarIntent = new Intent(this, SearchActivity.class);
        Bundle data = new Bundle();
        data.putString(getString(R.string.notification_event_tag), "notification_search_bar");
        data.putString(getString(R.string.search_activity_open_source_extra_key), "search_notif_bar");
        searchBarIntent.putExtras(data);
        // pending intent
        return PendingIntent.getActivity(this, REQUEST_CODE_SEARCH_BAR, searchBarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * getPendingClickIntent
     * @param buzzWordAd buzzword ad data object
     * @param index position of the word in the bar
     * @return pending click intent for buzzword
     */
    private PendingIntent getPendingClickIntent(BuzzWordAd buzzWordAd, int index) {
        // The keys and the -1 for a missing adId mirror what NotifBroadcastReceiver reads back.
        Intent clickIntent = new Intent("notification_buzzword_clicked");
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.notification_event_source), buzzWordAd.keyword);
        bundle.putInt(getString(R.string.notification_event_adid), buzzWordAd.adId != null ? buzzWordAd.adId : -1);
        bundle.putString(getString(R.string.notification_buzzword_click_url), buzzWordAd.clickUrl);
        bundle.putString(getString(R.string.notification_buzzword_impression_url), buzzWordAd.impressionUrl);

        clickIntent.putExtras(bundle);
        // The word's position as request code gives each buzzword its own PendingIntent, and
        // FLAG_UPDATE_CURRENT puts this word's extras into it on every refresh. With a shared code
        // (or one reused from an earlier refresh) and flag 0, a word would open another's URL.
        return PendingIntent.getBroadcast(this, index, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * getSearchBarChannel
     * @return search bar notification channel
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel getSearchBarChannel() {
        CharSequence name = "Quick Search";
        String description = "Search right from your Notifications!";
        // Once a channel exists on a device, its importance and lights or vibration settings are
        // fixed, so changing these values does not affect installed channels.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(searchBarChannelId, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setShowBadge(true);
        // This replaces the description set above, so the channel shows "Search".
        mChannel.setDescription("Search");

        return mChannel;
    }

    /**
     * loadTrendingKeywords
     * load trending keywords into buzzword container
     */
    private void loadTrendingKeywords(TrendingKeywordsManager tkm) {
        // clear search bar
        if (searchBarExpanded != null) {
            // A fresh RemoteViews drops every recorded addView, so words don't pile up across
            // refreshes. The builder must then be pointed at the new instance.
            searchBarExpanded.removeAllViews(R.id.notification_buzzword_container);
            searchBarExpanded = new RemoteViews(getPackageName(), R.layout.notification_search_bar_expanded);
            searchbarBuilder.setCustomBigContentView(searchBarExpanded);
        }

        RemoteViews rv;
        Set<String> keywords = new HashSet<>();
        List<BuzzWordAd> trendingWords;
        if (tkm.getBuzzWordAds() != null) {
            trendingWords = tkm.getBuzzWordAds();
            // create buzzword pod
            if (trendingWords != null && trendingWords.size() > 0) {
                for (int position = 0; position < trendingWords.size(); position++) {
                    // At most seven list entries are examined. Blank or duplicate keywords among
                    // them leave fewer than seven words shown.
                    if (position >= 7) {
                        break; // for while user only sees 7
                    }
                    String buzzWord = null;
                    BuzzWordAd buzzWordAd = trendingWords.get(position);
                    if (!TextUtils.isEmpty(buzzWordAd.keyword)) {
                        // This capitalizes the first character, so "weather" becomes "Weather".
                        // Deduplication uses the capitalized form, so "news" and "News" show once.
                        buzzWord = buzzWordAd.keyword.substring(0, 1).toUpperCase() + buzzWordAd.keyword.substring(1);
                    }
                    // ensure it's not empty or bad data
                    if (!TextUtils.isEmpty(buzzWord) && !keywords.contains(buzzWord)) {
                        PendingIntent pendingClickIntent = getPendingClickIntent(buzzWordAd, keywords.size());
                        // add content
                        rv = new RemoteViews(getPackageName(), R.layout.notification_buzzword);
                        rv.setTextViewText(R.id.textView_notification_buzzword, buzzWord);
                        rv.setOnClickPendingIntent(R.id.textView_notification_buzzword, pendingClickIntent);
                        // add view to expanded view
                        searchBarExpanded.addView(R.id.notification_buzzword_container, rv);
                        keywords.add(buzzWord);
                    }
                    // user only sees 7
                    if (keywords.size() > 6) {
                        break;
                    }
                }

                // update searchbar
                try {
                    // This is reached only for a non-empty list. With a null or empty list nothing
                    // is re-posted, and the shown bar keeps its previous words.
                    Notification n = getSearchBarNotification(getNotifPendingClick());
                    notificationManager.notify(SEARCH_BAR_ID, n);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
