/*
 * Lets a feed ask its host for a source string, its list of search items and the host Activity.
 */
package com.veldaren.rocketl.customcontent.email;

import android.app.Activity;

import com.veldaren.rocketl.search.adapter.SearchItem;

import java.util.List;

public interface FeedInterface {
    String getOpenSource();
    List<SearchItem> getFeedItems();
    Activity getActivity();
}
