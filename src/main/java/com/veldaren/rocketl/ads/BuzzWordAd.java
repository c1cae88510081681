package com.veldaren.rocketl.ads;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.search.adapter.SearchItem;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * A trending buzz word: either an ad from the ad platform's "Ads" list or a Yahoo trending term.
 * Shown as a tag, a search suggestion or a word of the notification bar.
 */
public class BuzzWordAd implements SearchItem {
    public Integer adId;
    public String keyword;
    public boolean isSponsored;
    /** Tag background; null lets the view pick one. */
    public Integer bgColor;
    public int textColor = Color.parseColor("#222222");
    public String impressionUrl;
    public String clickUrl;

    public BuzzWordAd() {
    }

    /**
     * Reads an ad of the ad platform's response; keys as its other ads use them. A missing AdId
     * stays null.
     */
    public BuzzWordAd(JSONObject json) {
        adId = json.has("AdId") ? json.optInt("AdId") : null;
        keyword = json.optString("Keyword");
        isSponsored = json.optBoolean("Sponsored");
        impressionUrl = json.optString("ImpressionUrl");
        clickUrl = json.optString("ClickUrl");
    }

    /**
     * Pings the impression URL, with the source and location as "eventsource" and
     * "eventlocation", on an io thread. Does nothing without an impression URL.
     */
    public void callImpression(final String source, final String location) {
        if (TextUtils.isEmpty(impressionUrl)) {
            return;
        }
        final String url = Uri.parse(impressionUrl).buildUpon()
                .appendQueryParameter("eventsource", source)
                .appendQueryParameter("eventlocation", location).build().toString();
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                new SyncHttpClient().get(url, new RequestParams(), new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action() {
            @Override
            public void run() throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
    }
}
