/*
 * Sets up app-wide services when the process starts: it builds the dependency graph, starts ad and
 * keyword loading, and asks the Facebook SDK for a deferred app link. When a link arrives, its
 * pbid, subid and placement query values are saved to default shared preferences the first time
 * each is seen. Each such save is followed by an analytics event posted to the main thread. Crash
 * reporting is then set up, and remote config with bundled defaults when a Firebase app exists.
 * The static application field and the lazily built component give other code the process-wide
 * context and injection graph.
 */
package com.veldaren.rocketl;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.veldaren.rocketl.ads.MobileAdsPresenter;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.di.AppComponent;
import com.veldaren.rocketl.di.AppModuleRealm;
import com.veldaren.rocketl.di.DaggerAppComponent;
import com.veldaren.rocketl.util.Utils;
import com.taboola.android.api.TaboolaApi;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class LauncherApp extends Application {

    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Assigned in onCreate, so it is null until the platform has created this Application.
     */
    public static Application application;
    private AppComponent mAppComponent;

    /**
     * Starts empty; nothing in this class adds to it, so its contents depend on other code.
     */
    public ArrayList<AppInfo> appInfoList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // mAppComponent is still null here, so this call builds the graph once at startup, and
        // later getAppComponent calls return that same instance.
        mAppComponent=getAppComponent();
        application=this;

        TrendingKeywordsManager.getInstance().getBuzzWordAds();

        initStrictMode();

        // Nesting the deferred link fetch inside the initialized callback orders it after SDK
        // initialization has finished.
        FacebookSdk.sdkInitialize(this, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                AppLinkData.fetchDeferredAppLinkData(LauncherApp.this,
                        new AppLinkData.CompletionHandler() {
                            @Override
                            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                                //process applink data
                                if (appLinkData != null) {
                                    // Reached only when a deferred link was found; null link data
                                    // means nothing is stored or tracked.
                                    final Uri data = appLinkData.getTargetUri();

                                    // The completion handler may run off the main thread, so every
                                    // analytics event below is posted through a main-looper
                                    // handler.
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.trackEvent("tracking_receiver_referrer_found", LauncherApp.this);
                                        }
                                    });


                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LauncherApp.this);

                                    // Only store the first value received for each attribution parameter
                                    String pubId = data.getQueryParameter("pbid");
                                    // Empty or absent parameters are skipped, and the contains
                                    // check makes the write one-time: a first link with pbid=a
                                    // stores a, and a later link with pbid=b leaves a in place and
                                    // fires no event.
                                    if (!TextUtils.isEmpty(pubId) && !prefs.contains("pbid")) {
                                        // apply writes asynchronously, so the tracking post below
                                        // does not wait for the value to reach disk.
                                        prefs.edit().putString("pbid", pubId).apply();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.trackEvent("pubid_set", LauncherApp.this, "fb_deeplink", true);
                                            }
                                        });
                                    }

                                    String subId = data.getQueryParameter("subid");
                                    // Same one-time rule as pbid, checked independently, so a link
                                    // can store subid even when pbid was already set.
                                    if (!TextUtils.isEmpty(subId) && !prefs.contains("subid")) {
                                        prefs.edit().putString("subid", subId).apply();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.trackEvent("subid_set", LauncherApp.this, "fb_deeplink", true);
                                            }
                                        });
                                   }
                                    
                                    String placement = data.getQueryParameter("placement");
                                    // Placement follows the same independent rule; an event is
                                    // posted only when a new value is actually written.
                                    if (!TextUtils.isEmpty(placement) && !prefs.contains("placement")) {
                                        prefs.edit().putString("placement", placement).apply();

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.trackEvent("placement_set", LauncherApp.this, "fb_deeplink", true);
                                            }
                                        });
                                    }
                                }

                            }
                        });
            }
        });

        Fabric.with(this, new Crashlytics());

        // Without an initialized Firebase app this block is skipped and mFirebaseRemoteConfig
        // stays null, so readers of that field must handle null.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // The bundled XML defaults supply config values until fetched ones are activated.
            mFirebaseRemoteConfig.setDefaults(com.xdev.messenger.plus.R.xml.remote_config_defaults);
        }


        MobileAdsPresenter.getInstance().init();

        TaboolaApi.getInstance().init(this, "YOUR_TABOOLA_PUBLISHER_ID", "YOUR_TABOOLA_API_KEY");
    }

    /**
     * Builds the Dagger component with a Realm-backed app module on the first call and returns the
     * cached instance on every later call.
     */
    public AppComponent getAppComponent() {
        if (mAppComponent == null) {
            mAppComponent = DaggerAppComponent.builder().appModule(new AppModuleRealm(this)).build();
        }
        return mAppComponent;
    }

    private void initStrictMode() {
    }
}
