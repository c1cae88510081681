/*
 * Empty marker type for the entries SearchFeedAdapter reads from its feed.
 */
package com.veldaren.rocketl.search.adapter;

public interface SearchItem {
}
