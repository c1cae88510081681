/*
 * Search feed item with no data; its type alone marks the entry.
 */
package com.veldaren.rocketl.search.adapter;

public class FeedAdMob implements SearchItem{
}
