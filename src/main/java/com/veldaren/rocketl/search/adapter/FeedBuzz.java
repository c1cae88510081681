/*
 * Search feed item holding a list of buzzword ads, stored as it was passed in.
 */
package com.veldaren.rocketl.search.adapter;

import com.veldaren.rocketl.ads.BuzzWordAd;

import java.util.List;

public class FeedBuzz implements SearchItem{
    public List<BuzzWordAd> buzzWords;

    public FeedBuzz(List<BuzzWordAd> buzzWords) {
        this.buzzWords = buzzWords;
    }
}
