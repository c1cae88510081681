package com.veldaren.rocketl.ads;

import java.util.ArrayList;

/**
 * The trending terms offered as search suggestions: the current buzzwords of
 * TrendingKeywordsManager.
 */
public class SuggestedTermsManager {
    private static SuggestedTermsManager instance;

    public static synchronized SuggestedTermsManager getInstance() {
        if (instance == null) {
            instance = new SuggestedTermsManager();
        }
        return instance;
    }

    public ArrayList<BuzzWordAd> getSuggestions() {
        return TrendingKeywordsManager.getInstance().getBuzzWordAds();
    }
}
