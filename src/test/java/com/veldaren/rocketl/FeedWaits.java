package com.veldaren.rocketl;

import android.os.Looper;

import com.veldaren.rocketl.ads.TrendingKeywordsManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.AdPlatform;

import static org.robolectric.Shadows.shadowOf;

/** Waits of the feeds tests: main-looper idling and the ad platform's ads loaded. */
public final class FeedWaits {

    private FeedWaits() {
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                idle(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Has the ad platform answer its ads (SearchBuzz "Show" false) and loads them into the keywords
     * manager, past the start's own load, which may still be running.
     */
    public static void loadAds() {
        AdPlatform.setShow(false);
        final TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
        final boolean[] loaded = new boolean[1];
        TrendingKeywordsManager.Callbacks callbacks = new TrendingKeywordsManager.Callbacks() {
            @Override
            public void onLoaded(TrendingKeywordsManager manager) {
                loaded[0] = "cheap flights".equals(manager.getBuzzWordAds().get(0).keyword);
            }
        };
        tkm.register(callbacks);
        tkm.reportClick((Integer) null);
        tkm.getBuzzWordAds();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0];
            }
        });
        tkm.unregister(callbacks);
    }
}
