/*
 * Search feed item that fetches its ad view for an ad type from the shared MobileAdsPresenter
 * instance on every call.
 */
package com.veldaren.rocketl.search.adapter;

import android.view.View;

import com.veldaren.rocketl.ads.MobileAdsPresenter;

public class FeedAdMediated implements SearchItem{

    public FeedAdMediated() {

    }

    public View getAdView(int adType) {
        return MobileAdsPresenter.getInstance().getAdView(adType);
    }
}
