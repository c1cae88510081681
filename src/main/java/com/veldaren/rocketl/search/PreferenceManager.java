package com.veldaren.rocketl.search;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The search settings: the search engine (a url prefix ending in "q=") and whether Google
 * suggestions are shown. Kept in a preferences file of their own.
 */
public class PreferenceManager {
    /** The engine used until one is chosen; the same default SettingsItemPresenter shows. */
    private static final String DEFAULT_SEARCH_ENGINE = "https://search.yahoo.com/yhs/search?hspart=PARTNER_ID&hsimp=PARTNER_IMPL&q=";
    private static final String KEY_SEARCH_ENGINE = "search_engine";
    private static final String KEY_GOOGLE_SUGGESTIONS = "google_search_suggestions";

    private static PreferenceManager instance;
    private final SharedPreferences prefs;

    public static synchronized PreferenceManager getInstance(Application application) {
        if (instance == null) {
            instance = new PreferenceManager(application);
        }
        return instance;
    }

    private PreferenceManager(Application application) {
        prefs = application.getSharedPreferences("search_settings", Context.MODE_PRIVATE);
    }

    public String getSearchEngine() {
        return prefs.getString(KEY_SEARCH_ENGINE, DEFAULT_SEARCH_ENGINE);
    }

    public void setSearchEngine(String searchEngine) {
        prefs.edit().putString(KEY_SEARCH_ENGINE, searchEngine).apply();
    }

    public boolean getGoogleSearchSuggestionsEnabled() {
        return prefs.getBoolean(KEY_GOOGLE_SUGGESTIONS, true);
    }
}
