/*
 * Builds and preloads one medium-rectangle AdMob banner and one Facebook banner for each of four
 * placements, and hands callers the AdMob view by placement number. init must run before
 * getAdView, because prepareAds creates the views; until then getAdView returns null. When an
 * AdMob banner fails to load, its listener reloads the Facebook banner for the same placement, but
 * getAdView only returns AdMob views.
 */
package com.veldaren.rocketl.ads;

import android.content.Context;
import android.view.View;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veldaren.rocketl.LauncherApp;
import com.xdev.messenger.plus.R;

public class MobileAdsPresenter {
    private static MobileAdsPresenter instance = null;

    private AdView admobNewsTabAd, admobNotifPanelAd, admobSearchActivityAd, admobWeatherTabAd;
    private com.facebook.ads.AdView fbNewsTabAd,  fbNotifPanelAd,  fbSearrchActivityAd,  fbWeatherTabAd;
    /**
     * One request shared by all four AdMob banners; init builds it before prepareAds loads them.
     */
    private AdRequest admobRequest;

    private MobileAdsPresenter() {
    }

    /**
     * Reads the app id from resources and starts the Facebook SDK only if it is not already
     * running. Every call creates all eight views again and starts new loads.
     */
    public void init() {
        final Context context = LauncherApp.application;

        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        admobRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);

        prepareAds();
    }

    public static MobileAdsPresenter getInstance() {
        if (instance == null) instance = new MobileAdsPresenter();

        return instance;
    }

    // ad types: 1 news tab, 2 notification panel, 3 search activity, 4 weather tab
    public View getAdView(int adType) {
        // Any other number, such as 0 or 5, leaves view null.
        View view = null;

        switch (adType) {
            case 1:
                view = admobNewsTabAd;
                break;
            case 2:
                view = admobNotifPanelAd;
                break;
            case 3:
                view = admobSearchActivityAd;
                break;
            case 4:
                view = admobWeatherTabAd;
        }

        return view;
    }

    /**
     * Called from each AdMob failure listener with that listener's placement number; an unknown
     * number reloads the news tab view.
     */
    private void fallbackToFB(int adType) {
        switch (adType) {
            case 1:
                fbNewsTabAd.loadAd();
                break;
            case 2:
                fbNotifPanelAd.loadAd();
                break;
            case 3:
                fbSearrchActivityAd.loadAd();
                break;
            case 4:
                fbWeatherTabAd.loadAd();
                break;
            default:
                fbNewsTabAd.loadAd();
                break;
        }
    }

    /**
     * Each AdMob view gets a listener bound to its placement number before it loads, so a failure
     * reloads the matching Facebook view. All four Facebook views also load here, so each one
     * loads again after its AdMob partner fails.
     */
    private void prepareAds() {
        final Context context = LauncherApp.application;

        admobNewsTabAd = new AdView(context);
        admobNewsTabAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobNewsTabAd.setAdUnitId(context.getString(R.string.admob_news_tab_unit_id));
        admobNewsTabAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                fallbackToFB(1);
            }
        });
        admobNewsTabAd.loadAd(admobRequest);

        admobNotifPanelAd = new AdView(context);
        admobNotifPanelAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobNotifPanelAd.setAdUnitId(context.getString(R.string.admob_notif_panel_unit_id));
        admobNotifPanelAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                fallbackToFB(2);
            }
        });
        admobNotifPanelAd.loadAd(admobRequest);

        admobSearchActivityAd = new AdView(context);
        admobSearchActivityAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobSearchActivityAd.setAdUnitId(context.getString(R.string.admob_search_unit_id));
        admobSearchActivityAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                fallbackToFB(3);
            }
        });
        admobSearchActivityAd.loadAd(admobRequest);

        admobWeatherTabAd = new AdView(context);
        admobWeatherTabAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        admobWeatherTabAd.setAdUnitId(context.getString(R.string.admob_weather_tab_unit_id));
        admobWeatherTabAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                fallbackToFB(4);
            }
        });
        admobWeatherTabAd.loadAd(admobRequest);

        // Facebook views take their placement id and size in the constructor, so nothing else is
        // set before loadAd.
        fbNewsTabAd = new com.facebook.ads.AdView(context, context.getString(R.string.facebook_news_tab_placement_id), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        fbNewsTabAd.loadAd();
        fbNotifPanelAd = new com.facebook.ads.AdView(context, context.getString(R.string.facebook_notif_panel_placement_id), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        fbNotifPanelAd.loadAd();
        fbSearrchActivityAd = new com.facebook.ads.AdView(context, context.getString(R.string.facebook_search_placement_id), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        fbSearrchActivityAd.loadAd();
        fbWeatherTabAd = new com.facebook.ads.AdView(context, context.getString(R.string.facebook_weather_tab_placement_id), com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        fbWeatherTabAd.loadAd();
    }
}
