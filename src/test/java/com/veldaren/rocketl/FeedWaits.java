package com.veldaren.rocketl;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.search.adapter.FeedTaboola;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.xdev.messenger.plus.R;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.AdPlatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Waits and checks of the feeds tests: main-looper idling, the ad platform's ads loaded. */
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

    /**
     * Makes the Taboola row at 2 one without an image and gives the article at 1 one; then binds
     * the feed's recycled article row to 1 and to 2 or to the article at 3, which has none: only
     * the row with an image shows it.
     */
    public static void assertRowsWithoutImageHideIt(RecyclerView feed, List<SearchItem> items) throws Exception {
        ((FeaturedContent) items.get(1)).imageUrl = "http://127.0.0.1:1/fc-1.png";
        items.set(2, new FeedTaboola("s", new JSONObject("{\"name\": \"Sponsored\"}")));
        RecyclerView.Adapter adapter = feed.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(feed, 6);
        View image = row.itemView.findViewById(R.id.imageViewUrl);
        for (int position : new int[]{2, 3}) {
            adapter.bindViewHolder(row, 1);
            assertEquals(View.VISIBLE, image.getVisibility());
            adapter.bindViewHolder(row, position);
            assertEquals(View.GONE, image.getVisibility());
        }
    }
}
