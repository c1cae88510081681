/*
 * The page counter is the only state: startFeed sets it back to zero, and each onMore raises it
 * and requests that page on an io thread. loadPage blocks that thread until the response is
 * parsed, and the page is then appended to items and passed to the listener on the main thread. A
 * missing "FeaturedContent" key or a response that cannot be parsed also yields an empty page.
 */
package com.veldaren.rocketl.ads;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.PaginationFeedController;
import com.veldaren.rocketl.util.Utils;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages of featured content from the ad platform address ("FeaturedContent" of its response,
 * one page per request). Each page is added to items and handed to the listener on the main
 * thread; a failed request hands on an empty page.
 */
public class FeaturedContentManager extends PaginationFeedController<FeaturedContent> {
    private int page = 0;

    @Override
    public void startFeed(OnPaginationListener<FeaturedContent> listener) {
        // This is reset before super.startFeed runs, so the next onMore asks for page 1.
        page = 0;
        super.startFeed(listener);
    }

    @Override
    public void onMore(final OnPaginationListener<FeaturedContent> listener) {
        // The number is fixed here rather than read inside the callable, so each request keeps its
        // own page: after startFeed, two quick onMore calls ask for pages 1 and 2.
        final int requested = ++page;
        Observable.fromCallable(new Callable<List<FeaturedContent>>() {
            @Override
            public List<FeaturedContent> call() throws Exception {
                return loadPage(requested);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FeaturedContent>>() {
                    @Override
                    public void accept(List<FeaturedContent> added) throws Exception {
                        // items is only appended to on the main thread, in the order the responses
                        // arrive.
                        items.addAll(added);
                        listener.onMoreLoaded(added);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error thrown outside the response handler only gets logged; the
                        // listener is not called for that page.
                        throwable.printStackTrace();
                    }
                });
    }

    private List<FeaturedContent> loadPage(int number) {
        final List<FeaturedContent> added = new ArrayList<>();
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONArray contents = new JSONObject(res).optJSONArray("FeaturedContent");
                    // A null array, from a missing key, skips the loop and leaves the page empty.
                    for (int i = 0; contents != null && i < contents.length(); i++) {
                        added.add(new FeaturedContent(contents.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        };
        // Synchronous mode runs the callbacks on the calling io thread before get returns, so
        // added is complete when it is returned.
        handler.setUseSynchronousMode(true);
        // The query ends with the page number, as in "&page=2", and Utils.serverUrl of this string
        // is the address fetched.
        String url = "https://www.google.com" + Utils.getEventParams(LauncherApp.application) + "&page=" + number;
        new SyncHttpClient().get(Utils.serverUrl(LauncherApp.application, url), new RequestParams(), handler);
        return added;
    }
}
