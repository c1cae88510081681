/*
 * Keeps the ordered item list for the weather feed and tells a Callback which positions changed,
 * so that an adapter over the same list stays aligned. The constructor registers with the shared
 * TrendingKeywordsManager, then loads keywords and the first page of featured content. When
 * keywords exist, a keyword row is placed at position 0. Each page of featured content is
 * appended, followed by one mediated ad card. onLoaded repeats the keyword load once the manager
 * reports, unless keywords were already placed.
 */
package com.veldaren.rocketl.customcontent.weather;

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

public class WeatherFeedController implements TrendingKeywordsManager.Callbacks{
    Callback callback;
    TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
    FeaturedContentManager fcm = new FeaturedContentManager();
    /**
     * Set once a non-empty keyword list is in the items; onLoaded checks it so the list is not
     * loaded twice.
     */
    boolean buzzWordsLoaded = false;
    boolean featuredContentLoaded = false;

    List<SearchItem> items = new ArrayList<>();

    public WeatherFeedController(Callback callback){
        this.callback = callback;

        // Registration happens before the first load, so a manager that finishes loading later
        // still reaches onLoaded.
        tkm.register(this);
        loadBuzzWords();
        loadFeaturedContent();
    }

    private void loadBuzzWords(){
        ArrayList<BuzzWordAd> buzzWordAds = tkm.getBuzzWordAds();
        // The existing row's index is found first, and together with whether keywords exist it
        // picks one path: update the row in place, insert a new row at 0, or remove the old row.
        int indexOfFeedBuzz = indexOfFeedBuzz(items);

        if (!buzzWordAds.isEmpty()) {
            buzzWordsLoaded = true;
            // The tag view is at the top, find it and update it
            if (indexOfFeedBuzz > -1){
                FeedBuzz feedBuzz = (FeedBuzz) items.get(indexOfFeedBuzz);
                feedBuzz.buzzWords = buzzWordAds;
                if (callback != null){
                    callback.notifyAdapterOfChange(indexOfFeedBuzz);
                }
            } else {
                FeedBuzz feedBuzz = new FeedBuzz(buzzWordAds);
                items.add(0, feedBuzz);
                if (callback != null){
                    callback.notifyAdapterOfNewItem(0);
                }
            }
        } else {
            // The tag view is at the top, find it and remove it
            if (indexOfFeedBuzz > -1){
                items.remove(indexOfFeedBuzz);
                if (callback != null){
                    callback.notifyAdapterOfRemovedItem(indexOfFeedBuzz);
                }
            }
        }
    }

    private void addMediatedAdUnit(){
        // Add a mediated ad card to the end of the list of items
        FeedAdMediated feedAdMediated = new FeedAdMediated();

        items.add(feedAdMediated);

        if (callback != null) {
            // Reports the last index after the add, for example 7 when the list grows to 8 items.
            callback.notifyAdapterOfNewItem(items.size() - 1);
        }
    }

    int indexOfFeedBuzz(List<SearchItem> items){
        for (int i = 0; i < items.size(); i++){
            if (items.get(i) instanceof FeedBuzz){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLoaded(TrendingKeywordsManager tkm) {
        // Unregisters on the first report, so later reloads of the manager no longer reach this
        // controller.
        this.tkm.unregister(this);
        if (!buzzWordsLoaded){
            loadBuzzWords();
        }
    }

    private void loadFeaturedContent(){
        fcm.startFeed(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                // start is read before addAll, so with 3 items and 5 added the reported range is
                // start 3 and count 5.
                final int start = items.size();
                items.addAll(added);
                if (callback != null) {
                    callback.notifyAdapterOfRangeInserted(start, items.size() - start);
                }
                featuredContentLoaded = true;

                addMediatedAdUnit();
            }
        });
    }

    public void loadMoreFeaturedContent(){
        fcm.loadMore(new PaginationFeedController.OnPaginationListener<FeaturedContent>() {
            @Override
            public void onMoreLoaded(List<FeaturedContent> added) {
                // An empty page adds nothing, not even an ad card, whereas the first page adds its
                // ad card even when it is empty.
                if (added.size() > 0){
                    final int start = items.size();
                    items.addAll(added);
                    if (callback != null) {
                        callback.notifyAdapterOfRangeInserted(start, items.size() - start);
                    }
                    addMediatedAdUnit();
                }
            }
        });
    }

    public interface Callback {
        void notifyAdapterOfNewItem(int position);
        void notifyAdapterOfChange(int position);
        void notifyAdapterOfRemovedItem(int position);
        void notifyAdapterOfRangeInserted(int positionStart, int itemCount);
    }
}
