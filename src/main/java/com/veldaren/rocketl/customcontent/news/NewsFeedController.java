/*
 * Builds the news feed list that an adapter reads: an optional FeedBuzz row at index 0, then
 * featured content pages, each followed by a FeedAdMediated item. The callback is told after each
 * change. The constructor registers with the TrendingKeywordsManager singleton. onLoaded
 * unregisters and loads buzz words only if a featured content load has not already found some.
 */
package com.veldaren.rocketl.customcontent.news;

import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.FeaturedContentManager;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.customcontent.PaginationFeedController;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.veldaren.rocketl.search.adapter.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedController implements TrendingKeywordsManager.Callbacks {
    TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
    /**
     * The keyword manager is a shared singleton, while this controller has its own featured
     * content manager.
     */
    FeaturedContentManager fcm = new FeaturedContentManager();
    Callback callback;
    /**
     * Set only once a non-empty word list has been placed in the feed. onLoaded then skips a
     * second load.
     */
    boolean buzzWordsLoaded = false;
    boolean featuredContentLoaded = false;
    public List<SearchItem> items = new ArrayList<>();

    public interface Callback {
        void notifyDataSetChanged();
        void notifyAdapterOfRangeInserted(int start, int count);
    }

    public NewsFeedController(Callback callback) {
        this.callback = callback;
        tkm.register(this);
    }

    private void addMediatedAdUnit() {
            FeedAdMediated feedAdMediated = new FeedAdMediated();
            items.add(feedAdMediated);
            if(this.callback != null)
                callback.notifyDataSetChanged();
    }

    /**
     * Keeps at most one FeedBuzz. With words, it updates the existing row or inserts a new one at
     * index 0. Without words, it removes any existing row.
     */
    private void loadBuzzWords() {
        ArrayList<BuzzWordAd> buzzWordAds = tkm.getBuzzWordAds();
        int indexOfFeedBuzz = indexOfFeedBuzz(items);
        if (!buzzWordAds.isEmpty()) {
            buzzWordsLoaded = true;
            if (indexOfFeedBuzz > -1) {
                FeedBuzz feedBuzz = (FeedBuzz) items.get(indexOfFeedBuzz);
                feedBuzz.buzzWords = buzzWordAds;
                if(this.callback != null)
                    callback.notifyDataSetChanged();
            } else {
                FeedBuzz feedBuzz = new FeedBuzz(buzzWordAds);
                items.add(0, feedBuzz);
                if(this.callback != null)
                    callback.notifyDataSetChanged();
            }
        } else {
            if (indexOfFeedBuzz > -1) {
                items.remove(indexOfFeedBuzz);
                if(this.callback != null)
                    callback.notifyDataSetChanged();
            }

        }
    }

    public void loadFeaturedContent() {
        fcm.startFeed(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                // The first page replaces the whole list in a fixed order: buzz row first, then
                // content, then an ad. For example, 10 articles plus words give [buzz, 10
                // articles, ad], 12 items.
                items.clear();
                loadBuzzWords();
                items.addAll(added);
                if(callback != null)
                    callback.notifyDataSetChanged();
                featuredContentLoaded = true;
                addMediatedAdUnit();
            }
        });
    }

    public void loadMoreFeaturedContent() {

        // Appends a page and then an ad. For example, with 12 items and 5 new articles, start is
        // 12 and the range covers 6 inserted items. An empty page adds nothing, not even an ad.
        fcm.loadMore(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                if (added.size() > 0) {
                    int start = items.size();
                    items.addAll(added);
                    addMediatedAdUnit();
                    if(callback != null)
                        callback.notifyAdapterOfRangeInserted(start, items.size() - start);

                }
            }
        });
    }

    int indexOfFeedBuzz(List<SearchItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FeedBuzz) return i;
        }
        return -1;
    }

    /**
     * Unregisters first, so only the first load notice reaches this controller.
     */
    @Override
    public void onLoaded(TrendingKeywordsManager tkm) {
        this.tkm.unregister(this);
        if (!buzzWordsLoaded)
            loadBuzzWords();
    }
}
