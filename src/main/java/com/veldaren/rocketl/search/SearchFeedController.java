/*
 * Builds the item list for a search feed and reports every insert, change or removal to a Callback
 * so an adapter can stay in step. The constructor adds a trending-keyword card at index 0 when
 * keywords are already available, an apps card right after it (or at 0), and a mediated ad unit at
 * the end. Featured content pages and recommendation cards are appended as they arrive, with an ad
 * unit added after the first featured page and after each non-empty later page. If keywords were
 * not ready at first, onLoaded retries once when the keyword manager finishes.
 */
package com.veldaren.rocketl.search;

import android.app.Application;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.FeaturedContentManager;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.customcontent.PaginationFeedController;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedApps;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.veldaren.rocketl.search.adapter.FeedTaboola;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.util.SponsoredApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFeedController implements TrendingKeywordsManager.Callbacks, TaboolaManager.Callback {

    private final TaboolaManager taboolaManager;
    TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
    FeaturedContentManager fcm = new FeaturedContentManager();

    /**
     * Set once any keywords have been found, so onLoaded skips the reload.
     */
    boolean buzzWordsLoaded = false;
    boolean featuredContentLoaded = false;

    Callback callback;
    List<SearchItem> items = new ArrayList<>();

    public SearchFeedController(TaboolaManager taboolaManager, Callback callback) {
        this.taboolaManager = taboolaManager;
        this.callback = callback;

        // Registers for the trending-keyword load. onLoaded unregisters and adds the buzzwords only
        // if no buzzwords were found here.
        tkm.register(this);
        loadBuzzWords();

        addMediatedAdUnit();

        loadFeaturedContent();

        taboolaManager.fetchRecommendations(this);
    }

    /**
     * Inserts the keyword card at index 0 or refreshes it in place, and removes an existing card
     * when no keywords are available. The apps card is reloaded afterwards in every case.
     */
    private void loadBuzzWords() {
        ArrayList<BuzzWordAd> buzzWordAds = tkm.getBuzzWordAds();

        int indexOfFeedBuzz = indexOfFeedBuzz(items);

        if (!buzzWordAds.isEmpty()) {
            buzzWordsLoaded = true;
            if (indexOfFeedBuzz > -1) {
                FeedBuzz feedBuzz = (FeedBuzz) items.get(indexOfFeedBuzz);
                feedBuzz.buzzWords = buzzWordAds;
                if (callback != null) callback.notifyAdapterOfChange(indexOfFeedBuzz);
            } else {
                FeedBuzz feedBuzz = new FeedBuzz(buzzWordAds);
                items.add(0, feedBuzz);
                if (callback != null) callback.notifyAdapterOfNewItem(0);
            }
        } else if (indexOfFeedBuzz > -1) {
            items.remove(indexOfFeedBuzz);
            if (callback != null) callback.notifyAdapterOfRemovedItem(indexOfFeedBuzz);
        }

        loadApps();
    }

    private void addMediatedAdUnit() {
        FeedAdMediated feedAdMediated = new FeedAdMediated();
        items.add(feedAdMediated);

        if (callback != null) callback.notifyAdapterOfNewItem(items.size() - 1);
    }

    /**
     * Copies the application's app list and sorts it by title with String.compareTo, which is
     * case-sensitive, so "Zeta" sorts before "alpha". Sponsored apps are then put in front without
     * sorting. An existing apps card is updated in place; otherwise a new one is inserted.
     */
    void loadApps() {
        // LauncherApp.application must be a LauncherApp, because its app list is read through a
        // cast.
        Application application = LauncherApp.application;

        ArrayList<AppInfo> mApps = ((LauncherApp) application).appInfoList;
        ArrayList<AppInfo> searchApps = new ArrayList<>(mApps);
        Collections.sort(searchApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                return o1.title.toString().compareTo(o2.title.toString());
            }
        });

        if (SponsoredApps.hasSponsored()) {
            searchApps.addAll(0, SponsoredApps.getSponsoredAppInfo(application));
        }

        int indexOfFeedApps = indexOfFeedApps(items);

        if (indexOfFeedApps > -1) {
            FeedApps feedApps = (FeedApps) items.get(indexOfFeedApps);
            feedApps.mApps = searchApps;

            if (callback != null) callback.notifyAdapterOfChange(indexOfFeedApps);
        } else {
            FeedApps feedApps = new FeedApps(searchApps);
            // Index 1 puts the apps card right after a keyword card that is already at index 0; an
            // empty list allows only index 0.
            int index = items.size() >= 1 ? 1 : 0;

            items.add(index, feedApps);

            if (callback != null) callback.notifyAdapterOfNewItem(index);
        }
    }

    int indexOfFeedBuzz(List<SearchItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FeedBuzz)
                return i;
        }

        return -1;
    }

    int indexOfFeedApps(List<SearchItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FeedApps)
                return i;
        }

        return -1;
    }

    @Override
    public void onLoaded(TrendingKeywordsManager tkm) {
        // Unregisters first, so later loads of the keyword manager do not call back again.
        this.tkm.unregister(this);

        if (!buzzWordsLoaded)
            loadBuzzWords();
    }

    /**
     * Asks for the next page. A non-empty page is appended and followed by a new ad unit; an empty
     * page changes nothing.
     */
    public void onLoadMore() {
        fcm.loadMore(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                if (added.size() > 0) {
                    int start = items.size();
                    items.addAll(added);

                    if (callback != null) callback.notifyAdapterOfRangeInserted(start, items.size() - start);
                    addMediatedAdUnit();
                }
            }
        });

        if (featuredContentLoaded) {}
    }

    private void loadFeaturedContent() {
        // Unlike onLoadMore, the first page is appended and followed by an ad unit even when it is
        // empty.
        fcm.startFeed(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                featuredContentLoaded = true;
                int start = items.size();
                items.addAll(added);

                if (callback != null) callback.notifyAdapterOfRangeInserted(start, items.size() - start);

                addMediatedAdUnit();
            }
        });
    }

    /** Appends the fetched recommendations to the feed as cards. */
    @Override
    public void onRecommendationsFetched(TaboolaManager taboola, List<FeedTaboola> recommendations) {
        // Recommendations arrive independently of featured pages, so where they land in the list
        // depends on which load finishes first.
        if (!recommendations.isEmpty()) {
            int start = items.size();
            items.addAll(recommendations);
            if (callback != null) callback.notifyAdapterOfRangeInserted(start, recommendations.size());
        }
    }

    /**
     * Each call is made right after the change to items that it reports.
     */
    public interface Callback {
        void notifyAdapterOfChange(int position);

        void notifyAdapterOfNewItem(int position);

        void notifyAdapterOfRemovedItem(int position);

        void notifyAdapterOfRangeInserted(int positionStart, int itemCount);
    }
}
