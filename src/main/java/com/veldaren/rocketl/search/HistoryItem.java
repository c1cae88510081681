package com.veldaren.rocketl.search;

import com.veldaren.rocketl.search.adapter.SearchItem;

/**
 * A suggestion row of the search box: a visited page or searched query (from HistoryDatabase) or
 * a Google suggestion, with the drawable shown beside it.
 */
public class HistoryItem implements SearchItem {
    private final String url;
    private final String title;
    private final int imageId;

    public HistoryItem(String url, String title, int imageId) {
        this.url = url;
        this.title = title;
        this.imageId = imageId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getImageId() {
        return imageId;
    }
}
