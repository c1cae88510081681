/*
 * Keeps one shared list of trending keyword ads for the launcher and reloads it at most once every
 * five minutes. getBuzzWordAds returns a copy of whatever is loaded, and when nothing has loaded
 * or the data is stale it starts buzzObservable. That observable fetches a remote config on an io
 * thread and writes its settings into this object's fields. Back on the main thread, the result
 * either replaces the list with ads sent by the server or calls loadTermsFromYahoo, which builds
 * the list from the trending SDK's views. Both paths stamp lastKeywordsRefresh, then notify the
 * registered Callbacks and the single OnCompletedListener.
 */
package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;
import com.yahoo.search.android.trending.enums.TrendingCategory;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.view.ITrendingViewListener;
import com.yahoo.search.android.trending.view.TrendingView;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class TrendingKeywordsManager {
    /**
     * Created lazily by getInstance; register and unregister reach the callback list through it.
     */
    private static TrendingKeywordsManager instance;
    private Map<Integer, Integer> adIdClickMap = new HashMap<>();
    private ArrayList<BuzzWordAd> buzzWordAds = new ArrayList<>();
    private List<Callbacks> callbacks = new ArrayList<>();
    /**
     * System.nanoTime() stamp of the last load. Null means nothing has loaded yet, or a click has
     * forced a reload on the next getBuzzWordAds.
     */
    private Long lastKeywordsRefresh;
    /**
     * The defaults below hold until a config response overwrites them in onSuccess. A key missing
     * from the response keeps the current value.
     */
    private String yahooTrendingCategory = "default";
    private int yahooTermsToRequest = 8;
    private boolean shouldShowYahooTerms = true;
    private boolean shouldSortYahooTerms = true;
    private boolean shouldColorTerms = true;
    /**
     * Templates with a {keyword} placeholder; the click template also takes {clickurl}. Null means
     * the SDK's click URL is used as is and no impression URL is set.
     */
    private String genericImpressionUrlFormat = null;
    private String genericClickUrlFormat = null;
    /**
     * Color strings in Color.parseColor form, cycled across terms. Only a non-empty config array
     * replaces them, so once set they are never zero-length.
     */
    private String[] sponsoredColors = null;
    private String[] organicColors = null;
    private OnCompletedListener onCompletedListener;

    /**
     * The running load. It is disposed before a new one starts, and also when the last callback
     * unregisters.
     */
    private Disposable buzzDisposable;

    public interface OnCompletedListener {
        void onCompleted(final List<BuzzWordAd> list);
    }

    public interface Callbacks {
        void onLoaded(TrendingKeywordsManager trendingKeywordsManager);
    }

    public static TrendingKeywordsManager getInstance() {
        if (instance == null) {
            instance = new TrendingKeywordsManager();
        }
        return instance;
    }

    private TrendingKeywordsManager() {
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void register(final Callbacks callbacks) {
        if (!instance.callbacks.contains(callbacks)) {
            instance.callbacks.add(callbacks);
        }
    }

    public void unregister(final Callbacks callbacks) {
        instance.callbacks.remove(callbacks);
        // Stops an in-flight load once no one is left to notify. The list and stamp keep their
        // current values.
        if (instance.callbacks.isEmpty() && buzzDisposable != null && !buzzDisposable.isDisposed()) {
            buzzDisposable.dispose();
        }
    }

    /**
     * Returns at once. A load this starts finishes later and is reported through Callbacks, not
     * through this return value.
     */
    public ArrayList<BuzzWordAd> getBuzzWordAds() {
        if (lastKeywordsRefresh == null || isBuzzExpired()) {
            loadADP();
        }
        return new ArrayList<>(buzzWordAds);
    }

    private void loadADP() {
        try {
            // Cancels any earlier load so that only one request stream writes the shared fields at
            // a time.
            if (buzzDisposable != null && !buzzDisposable.isDisposed()) {
                buzzDisposable.dispose();
            }
            // Subscribes with no handlers; onErrorReturn at the end of the chain turns errors into
            // a value.
            buzzDisposable = buzzObservable.subscribe();
        } catch(RejectedExecutionException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or unknown string falls back to DEFAULT, for example the initial "default" value of
     * yahooTrendingCategory.
     */
    TrendingCategory toTrendingCategory(final String trendingCategoryString) {
        if (trendingCategoryString == null) {
            return TrendingCategory.DEFAULT;
        }
        switch (trendingCategoryString) {
            case "news":
                return TrendingCategory.NEWS;
            case "sports":
                return TrendingCategory.SPORTS;
            case "celebrity":
                return TrendingCategory.CELEBRITY;
            case "commercial":
                return TrendingCategory.COMMERCIAL;
            default:
                return TrendingCategory.DEFAULT;
        }
    }

    /**
     * The SDK delivers its terms later through the listener. An exception while starting it is
     * only logged, and the list stays as it was.
     */
    private void loadTermsFromYahoo() {
        TrendingView trendingView = new TrendingView();
        TrendingViewSettings.Builder builder = new TrendingViewSettings.Builder("YOUR_YAHOO_APP_ID", toTrendingCategory(yahooTrendingCategory));
        builder.setNumTerms(yahooTermsToRequest);
        builder.setTypeTag(Utils.getTypeParamShort(LauncherApp.application, "trending_searches"));

        try {
            trendingView.initialize(LauncherApp.application, new ITrendingViewListener() {
                @Override
                public void onTrendingViewReady(ArrayList<TextView> trendingViews) {
                    // The stamp is set again when the terms arrive, so the five-minute window
                    // counts from here.
                    lastKeywordsRefresh = System.nanoTime();
                    // Cleared and refilled in place. Copies already returned by getBuzzWordAds are
                    // separate lists and keep the old terms.
                    buzzWordAds.clear();
                    // Separate counters let each kind cycle through its own palette. With three
                    // sponsored colors, the fourth sponsored term goes back to index 0.
                    int sponsoredIndex = 0;
                    int organicIndex = 0;
                    for (int i = 0; i < trendingViews.size(); i++) {
                        TextView tv = trendingViews.get(i);
                        String text = tv.getText().toString();
                        String clickUrl = tv.getUrls()[0].getURL();
                        // Sponsored terms are the ones shown with a compound drawable
                        boolean isSponsored = false;
                        for (final Drawable drawable : tv.getCompoundDrawables()) {
                            if (drawable != null) {
                                isSponsored = true;
                                break;
                            }
                        }

                        // Terms without a click URL are dropped and do not advance either counter.
                        if (clickUrl != null) {
                            String colorParam;
                            BuzzWordAd buzzWordAd = new BuzzWordAd();
                            buzzWordAd.adId = null;
                            buzzWordAd.keyword = text;
                            buzzWordAd.isSponsored = isSponsored;
                            // A term stays uncolored when Colorize is off or its kind has no
                            // palette. A color string that cannot be parsed leaves bgColor null,
                            // but the index still advances.
                            if (shouldColorTerms) {
                                if (sponsoredColors != null && isSponsored) {
                                    int colorIndex = sponsoredIndex % sponsoredColors.length;
                                    try {
                                        int color = Color.parseColor(sponsoredColors[colorIndex]);
                                        buzzWordAd.bgColor = color;
                                        buzzWordAd.textColor = getTextColor(buzzWordAd);
                                    } catch (Exception e) {
                                    }
                                    sponsoredIndex++;
                                } else if (organicColors != null && !isSponsored) {
                                    int colorIndex = organicIndex % organicColors.length;
                                    try {
                                        int color = Color.parseColor(organicColors[colorIndex]);
                                        buzzWordAd.bgColor = color;
                                        buzzWordAd.textColor = getTextColor(buzzWordAd);
                                    } catch (Exception e) {
                                    }
                                    organicIndex++;
                                }
                            }
                            // For example, bgColor 0xFF336699 gives "ff336699", and an uncolored
                            // term sends the literal text "null".
                            if (buzzWordAd.bgColor != null) {
                                colorParam = Integer.toHexString(buzzWordAd.bgColor);
                            } else {
                                colorParam = "null";
                            }
                            if (genericClickUrlFormat != null) {
                                // Both values are URI-encoded before substitution, so the template
                                // decides where they sit. For example,
                                // "…?u={clickurl}&q={keyword}" gets the encoded SDK URL and term,
                                // then a color parameter.
                                String replaced = genericClickUrlFormat.replace("{clickurl}", Uri.encode(clickUrl));
                                replaced = replaced.replace("{keyword}", Uri.encode(text));
                                buzzWordAd.clickUrl = Uri.parse(replaced).buildUpon().appendQueryParameter("color", colorParam).toString();
                            } else {
                                buzzWordAd.clickUrl = clickUrl;
                            }
                            if (genericImpressionUrlFormat != null) {
                                String replaced = genericImpressionUrlFormat.replace("{keyword}", Uri.encode(text));
                                buzzWordAd.impressionUrl = Uri.parse(replaced).buildUpon().appendQueryParameter("color", colorParam).toString();
                            }
                            buzzWordAds.add(buzzWordAd);
                        }
                    }

                    // Collections.sort is stable, so terms within each group keep the SDK's order.
                    if (shouldSortYahooTerms) {
                        // Organic terms first, sponsored terms last
                        Collections.sort(buzzWordAds, new Comparator<BuzzWordAd>() {
                            @Override
                            public int compare(BuzzWordAd buzzWordAd, BuzzWordAd t1) {
                                return Boolean.valueOf(buzzWordAd.isSponsored).compareTo(Boolean.valueOf(t1.isSponsored));
                            }
                        });
                    }

                    // Walking from the end lets a callback unregister itself inside onLoaded
                    // without the loop skipping the next callback.
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        callbacks.get(i).onLoaded(instance);
                    }

                    // Receives the live buzzWordAds list, not a copy.
                    if (onCompletedListener != null) {
                        onCompletedListener.onCompleted(buzzWordAds);
                    }
                }

                @Override
                public void onTrendingViewError(int errorCode, String message) {
                    // On error the list is left as it was and no callback runs. The stamp was
                    // already set in doOnNext, so the next reload waits out the five minutes.
                    Log.d("TrendingKeywordsManager", "errorCode - " + errorCode + ":" + message);
                    Utils.trackEvent("yahoo_tkm_error", LauncherApp.application, message, false);
                }
            }, builder.build());
        } catch (final Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Picks white text on dark backgrounds and near-black text on light ones, using the threshold
     * in isColorDark.
     */
    private int getTextColor(final BuzzWordAd buzzWordAd) {
        if (isColorDark(buzzWordAd.bgColor)) {
            return Color.WHITE;
        } else {
            return Color.parseColor("#222222");
        }
    }

    /**
     * Pipeline for the config request. call() runs on the io scheduler, and doOnNext runs on the
     * main thread, so the fields it shares with the SDK path are changed there. Each subscribe in
     * loadADP runs the whole chain again.
     */
    private Observable<Optional<List<BuzzWordAd>>> buzzObservable = Observable.fromCallable(new Callable<Optional<List<BuzzWordAd>>>() {
        @Override
        public Optional<List<BuzzWordAd>> call() throws Exception {
            final List<BuzzWordAd> newList = new ArrayList<>();
            try {
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                TextHttpResponseHandler handler = new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                        try {
                            JSONObject adpResponse = new JSONObject(responseString);
                            JSONObject buzzConfig = adpResponse.optJSONObject("SearchBuzz");
                            if (buzzConfig != null) {
                                // optBoolean, optString and optInt with the current value as
                                // fallback leave a setting unchanged when its key is absent.
                                shouldShowYahooTerms = buzzConfig.optBoolean("Show", shouldShowYahooTerms);
                                yahooTrendingCategory = buzzConfig.optString("TrendingCategory", yahooTrendingCategory);
                                shouldColorTerms = buzzConfig.optBoolean("Colorize", shouldColorTerms);
                                shouldSortYahooTerms = buzzConfig.optBoolean("Reorder", shouldSortYahooTerms);
                                yahooTermsToRequest = buzzConfig.optInt("TermCount", yahooTermsToRequest);
                                genericClickUrlFormat = buzzConfig.optString("ClickUrl", genericClickUrlFormat);
                                // optString returns the text "null" for a JSON null, which is
                                // turned back into null here so the template is switched off.
                                if ("null".equals(genericClickUrlFormat)) {
                                    genericClickUrlFormat = null;
                                }
                                genericImpressionUrlFormat = buzzConfig.optString("ImpressionUrl", genericImpressionUrlFormat);
                                if ("null".equals(genericImpressionUrlFormat)) {
                                    genericImpressionUrlFormat = null;
                                }

                                JSONArray organicColorsArray = buzzConfig.optJSONArray("OrganicColors");
                                // A missing or empty array keeps the previous palette.
                                if (organicColorsArray != null && organicColorsArray.length() != 0) {
                                    organicColors = new String[organicColorsArray.length()];
                                    for (int i = 0; i < organicColorsArray.length(); i++) {
                                        organicColors[i] = organicColorsArray.getString(i);
                                    }
                                }

                                JSONArray sponsoredColorsArray = buzzConfig.optJSONArray("SponsoredColors");
                                if (sponsoredColorsArray != null && sponsoredColorsArray.length() != 0) {
                                    sponsoredColors = new String[sponsoredColorsArray.length()];
                                    for (int i = 0; i < sponsoredColorsArray.length(); i++) {
                                        sponsoredColors[i] = sponsoredColorsArray.getString(i);
                                    }
                                }
                            }

                            // Server ads are used only when Show is false. Otherwise newList stays
                            // empty and doOnNext hands over to the SDK.
                            if (!shouldShowYahooTerms) {
                                JSONArray adsArray = adpResponse.optJSONArray("Ads");
                                if (adsArray != null) {
                                    for (int i = 0; i < adsArray.length(); i++) {
                                        JSONObject ad = adsArray.getJSONObject(i);
                                        BuzzWordAd buzzWordAd = new BuzzWordAd(ad);
                                        if (shouldColorTerms) {
                                            if (buzzWordAd.isSponsored && sponsoredColors != null && sponsoredColors.length != 0) {
                                                // Here the index is the ad's position in the whole
                                                // array, not a count kept per kind. With two colors,
                                                // the ad at i = 3 gets color 1.
                                                int colorIndex = i % sponsoredColors.length;
                                                try {
                                                    int color = Color.parseColor(sponsoredColors[colorIndex]);
                                                    buzzWordAd.bgColor = color;
                                                    buzzWordAd.textColor = getTextColor(buzzWordAd);
                                                } catch (Exception e) {
                                                }
                                            } else if (organicColors != null && organicColors.length != 0) {
                                                int colorIndex = i % organicColors.length;
                                                try {
                                                    int color = Color.parseColor(organicColors[colorIndex]);
                                                    buzzWordAd.bgColor = color;
                                                    buzzWordAd.textColor = getTextColor(buzzWordAd);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }

                                        String colorParam;
                                        if (buzzWordAd.bgColor != null) {
                                            colorParam = Integer.toHexString(buzzWordAd.bgColor);
                                        } else {
                                            colorParam = "null";
                                        }
                                        // Adds the color parameter to the URLs the server sent, in
                                        // the same form as on the SDK path.
                                        buzzWordAd.impressionUrl = Uri.parse(buzzWordAd.impressionUrl).buildUpon().appendQueryParameter("color", colorParam).toString();
                                        buzzWordAd.clickUrl = Uri.parse(buzzWordAd.clickUrl).buildUpon().appendQueryParameter("color", colorParam).toString();

                                        newList.add(buzzWordAd);
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            // A parse failure is tracked, and ads added before it stay in newList.
                            e.printStackTrace();
                            Map<String, String> params = new HashMap<>();
                            params.put("error", e.getMessage());
                            Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
                        // A failed request leaves newList empty. Only the tracking is posted to
                        // the main thread.
                        Looper mainLooper = LauncherApp.application.getMainLooper();
                        Handler handler = new Handler(mainLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> params = new HashMap<>();
                                if (throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                                    params.put("error", throwable.getMessage());
                                }
                                if (!TextUtils.isEmpty(responseString)) {
                                    params.put("adpresponse", responseString);
                                }
                                Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
                            }
                        });
                    }
                };
                // Synchronous mode runs the handler's callbacks on this io thread before get
                // returns, so newList is complete by the time call() returns it.
                handler.setUseSynchronousMode(true);
                String adpUrl = "https://www.google.com" + Utils.getEventParams(LauncherApp.application);
                client.get(Utils.serverUrl(LauncherApp.application, adpUrl), params, handler);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, String> params = new HashMap<>();
                params.put("error", e.getMessage());
                Utils.trackEvent("adp_buzz_failure", LauncherApp.application, null, params, false);
            }
            // Always a present Optional, empty when the request or parsing failed.
            return Optional.of(newList);
        }
    }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread(), false, 100)
            .doOnNext(new Consumer<Optional<List<BuzzWordAd>>>() {
                @Override
                public void accept(Optional<List<BuzzWordAd>> response) throws Exception {
                    // Runs for failed requests too. With Show false the list is then emptied, and
                    // either way no new load starts for five minutes.
                    lastKeywordsRefresh = System.nanoTime();
                    if (!shouldShowYahooTerms) {
                        final List<BuzzWordAd> newList = response.or(new ArrayList<BuzzWordAd>());

                        buzzWordAds.clear();
                        buzzWordAds.addAll(newList);

                        // Reverse order for the same reason as in the SDK path.
                        for (int i = callbacks.size() - 1; i >= 0; i--) {
                            callbacks.get(i).onLoaded(instance);
                        }

                        if (onCompletedListener != null) {
                            onCompletedListener.onCompleted(newList);
                        }
                    } else {
                        // With Show true, a second, asynchronous load through the SDK fills the
                        // list.
                        loadTermsFromYahoo();
                    }
                }
            })
            .onErrorReturn(new Function<Throwable, Optional<List<BuzzWordAd>>>() {
                @Override
                public Optional<List<BuzzWordAd>> apply(Throwable throwable) throws Exception {
                    // Comes after doOnNext, so errors from call() or from doOnNext become an
                    // absent value and never reach the handler-less subscribe.
                    return Optional.absent();
                }
            });

    private boolean isBuzzExpired() {
        // Five minutes is 300,000,000,000 ns. The caller checks for null before calling this,
        // because lastKeywordsRefresh is unboxed here.
        return System.nanoTime() - lastKeywordsRefresh >= TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES);
    }

    public void reportClick(final BuzzWordAd buzzWordAd) {
        // Any click, whatever the ad, counts the same way.
        reportClick(buzzWordAd.adId);
    }

    public void reportClick(final Integer adId) {
        // The adId is not used. Clearing the stamp makes the next getBuzzWordAds start a fresh
        // load.
        lastKeywordsRefresh = null;
    }

    public boolean isColorDark(int color) {
        // Weighted luminance with a darkness threshold of 0.4. Pure red gives 1 − 0.299 = 0.701,
        // so it is dark and gets white text. Yellow gives 1 − 0.886 = 0.114, so it is light and
        // gets #222222.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.4);
    }

    /**
     * Only one listener is held. A new one replaces the old, and null stops completion notices.
     */
    public void setOnCompletedListener(OnCompletedListener onCompletedListener) {
        this.onCompletedListener = onCompletedListener;
    }
}
