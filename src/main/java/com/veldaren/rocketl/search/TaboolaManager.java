/*
 * Fetches up to four text recommendations from the Taboola recommendations API and hands them to a
 * callback on the main thread. Each subscription runs the callable on an io thread. The callable
 * makes a blocking HTTP request, and its handler fills a list and records the session id. The list
 * is then delivered through doOnNext. fetchRecommendations stores the callback and then
 * subscribes, registering the subscription with the owning RxActivity. The session field is shared
 * across fetches, so later requests send the session id from the first response.
 */
package com.veldaren.rocketl.search;

import com.google.api.client.repackaged.com.google.common.base.Optional;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.search.adapter.FeedTaboola;
import com.veldaren.rocketl.util.Utils;
import com.taboola.android.utils.AdvertisingIdClient;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaboolaManager {
    /**
     * Sent as device.id; it stays "" if reading the cached advertising id throws.
     */
    private String AdId = "";
    public static final String TAG = TaboolaManager.class.getName();
    private Callback callback;
    interface Callback {
        void onRecommendationsFetched(TaboolaManager taboola, List<FeedTaboola> recommendations);
    }

    /**
     * Null until a response arrives; while it is null the request sends "init".
     */
    private String session;

    private RxActivity activity;

    /**
     * fromCallable is cold, so each subscribe, and therefore each fetchRecommendations call, runs
     * a new request.
     */
    Observable<Optional<List<FeedTaboola>>> taboolaObservable = Observable.fromCallable(new Callable<Optional<List<FeedTaboola>>>() {
        @Override public Optional<List<FeedTaboola>> call() throws Exception {
            final List<FeedTaboola> taboolaAd = new ArrayList<>();
            // Asks for four text items for the "article" placement; Utils.serverUrl rewrites the
            // URL before it is sent.
            String url = "http://api.taboola.com/1.2/json/YOUR_PUBLISHER_ID/recommendations.get?app.type=mobile&app.apikey=YOUR_API_KEY&placement.rec-count=4&placement.organic-type=text&placement.name=article&device.id=" + AdId + "&user.session=" + (session == null ? "init" : session) + "&source.type=text&source.id=" + Utils.getProductId() + "&source.url=" + URLEncoder.encode("https://www.launcher-vendor.example");
            SyncHttpClient client = new SyncHttpClient();
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Only the first session is stored; later responses never overwrite it.
                    if(session == null) {
                        session = response.optString("session");
                    }
                    JSONArray array = response.optJSONArray("list");
                    // A missing or empty "list" gives an empty result, and entries that are not
                    // JSON objects are skipped.
                    if(array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject recommendation = array.optJSONObject(i);
                            if(recommendation != null) {
                                FeedTaboola taboola = new FeedTaboola(session, recommendation);
                                taboolaAd.add(taboola);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    throwable.printStackTrace();
                }
            } ;
            // Synchronous mode runs the handler callbacks on the calling io thread, so taboolaAd
            // is filled before the callable returns.
            responseHandler.setUseSynchronousMode(true);

            client.get(LauncherApp.application, Utils.serverUrl(LauncherApp.application, url), responseHandler);

            // taboolaAd is never null, so the Optional is always present; after an HTTP failure it
            // holds an empty list.
            return Optional.fromNullable(taboolaAd);
        }
    }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread(), false, 100)
            .doOnNext(new Consumer<Optional<List<FeedTaboola>>>() {
                @Override public void accept(Optional<List<FeedTaboola>> feedItems) throws Exception {
                    if(callback != null) {
                        // The callback field is read when the item arrives, so it reaches
                        // whichever callback was set last.
                        callback.onRecommendationsFetched(TaboolaManager.this, feedItems.or(new ArrayList<FeedTaboola>()));
                    }
                }
            })
            .onErrorReturn(new Function<Throwable, Optional<List<FeedTaboola>>>() {
                @Override public Optional<List<FeedTaboola>> apply(Throwable throwable)
                        throws Exception {
                    return Optional.absent();
                }
            });

    public TaboolaManager(RxActivity activity) {
        this.activity = activity;
        try {
            AdId = AdvertisingIdClient.getCachedAdvertisingId(activity);
            // The text "null" from the cache starts an async refresh, but this instance keeps
            // "null" as its id.
            if ("null".equals(AdId)) {
                AdvertisingIdClient.updateCachedAdvertisingIdAsync (activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches recommendations once for the callback; the request is disposed with the activity.
     */
    void fetchRecommendations(Callback callback) {
        // Each call replaces the callback, and the new subscription is disposed together with the
        // activity.
        this.callback = callback;
        activity.addDisposable(taboolaObservable.subscribe());
    }


}
