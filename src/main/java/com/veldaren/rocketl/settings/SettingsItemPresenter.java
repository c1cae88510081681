/*
 * Reads and writes launcher settings in a private SharedPreferences file and turns them into
 * SettingsItemModel rows. Toggle getters and setters pair by key, and the search engine is stored
 * as a search URL under "pref_search_engine". The row builders map stored state to an on or off
 * icon, or map the stored URL back to an engine name. getSearchEngineSelections goes the other
 * way, mapping names from a string array to URLs. Writes use apply, so later reads through the
 * same SharedPreferences see them at once while saving to disk happens asynchronously.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.search.PreferenceManager;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsItemPresenter {

    private Context context;
    private SharedPreferences sharedPreferences;

    public SettingsItemPresenter(Context context) {
        // Holds the application context rather than the one passed in, so a passed activity is not
        // kept alive by this object.
        this.context = context.getApplicationContext();
        init();
    }

    private void init() {
        sharedPreferences = context.getSharedPreferences("com.xdev.messenger.plus.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Rows come in the order lockscreen, news, search engine; email overlay has no row in this
     * list.
     */
    public List<SettingsItemModel> getItemModelList() {
        List<SettingsItemModel> itemModels = new ArrayList<>();
        itemModels.add(getLockScreenModel());
        itemModels.add(getNewsContentModel());
        itemModels.add(getSearchEngineSelectionModel());
        return itemModels;
    }

    public boolean isLockscreenEnabled() {
        // Defaults differ: lockscreen reads as off until set, while news and email overlay read as
        // on.
        return sharedPreferences.getBoolean("pref_lockscreen", false);
    }

    public boolean isNewsContentEnabled() {
        return sharedPreferences.getBoolean("pref_news_service", true);
    }

    public String getEnabledSearchEngine() {
        // When nothing is stored, the Yahoo URL is returned, and getSearchEngineSelectionModel
        // labels it Yahoo.
        return sharedPreferences.getString("pref_search_engine",
                "https://search.yahoo.com/yhs/search?hspart=PARTNER_ID&hsimp=PARTNER_IMPL&q=");
    }

    public boolean isEmailOverlayEnabled() {
        return sharedPreferences.getBoolean("pref_email_window_overlay", true);
    }

    private SettingsItemModel getLockScreenModel() {
        SettingsItemModel itemModel = new SettingsItemModel();
        itemModel.setText(context.getString(R.string.settings_pref_lockscreen));
        // Same key and default as isLockscreenEnabled, so the icon matches the state the dialog
        // shows.
        if (sharedPreferences.getBoolean("pref_lockscreen", false)) {
            itemModel.setDrawable(R.drawable.ic_settings_lockscreen_on);
        } else {
            itemModel.setDrawable(R.drawable.ic_settings_lockscreen_off);
        }
        return itemModel;
    }

    public void setLockScreenEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_lockscreen", isEnabled);
        editor.apply();
    }

    private SettingsItemModel getNewsContentModel() {
        SettingsItemModel itemModel = new SettingsItemModel();
        itemModel.setText(context.getString(R.string.settings_pref_news));
        if (sharedPreferences.getBoolean("pref_news_service", true)) {
            itemModel.setDrawable(R.drawable.ic_settings_news_on);
        } else {
            itemModel.setDrawable(R.drawable.ic_settings_news_off);
        }
        return itemModel;
    }

    public void setNewsContentEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_news_service", isEnabled);
        editor.apply();
    }

    private SettingsItemModel getSearchEngineSelectionModel() {
        SettingsItemModel itemModel = new SettingsItemModel();
        String enabledEngine = getEnabledSearchEngine();
        String engineName;
        // Any stored URL other than the three checked ones, including the default, is labelled
        // Yahoo; the raw URL is still kept as the data string.
        if ("https://www.google.com/search?client=CLIENT_ID&ie=UTF-8&oe=UTF-8&q=".equals(enabledEngine)) {
            engineName = "Google";
        } else if ("https://www.bing.com/search?q=".equals(enabledEngine)) {
            engineName = "Bing";
        } else if ("https://duckduckgo.com/?t=CLIENT_ID&q=".equals(enabledEngine)) {
            engineName = "DuckDuckGo";
        } else {
            engineName = "Yahoo";
        }
        itemModel.setText("Search Engine: " + engineName);
        itemModel.setDrawable(R.drawable.ic_settings_search_engine);
        itemModel.setDataString(enabledEngine);
        return itemModel;
    }

    List<SettingsItemModel> getSearchEngineSelections() {
        List<SettingsItemModel> dialogItems = new ArrayList<>();
        // Any array name other than Google, Bing or DuckDuckGo gets the Yahoo URL. These URLs must
        // equal the ones checked in getSearchEngineSelectionModel for a choice to come back under
        // its own name. For example, picking Bing stores the Bing URL, which the row then labels
        // "Bing".
        String[] searchEngines = context.getResources().getStringArray(R.array.array_search_engines);
        for (String searchEngine : searchEngines) {
            SettingsItemModel itemModel = new SettingsItemModel();
            itemModel.setText(searchEngine);
            if ("Google".equals(searchEngine)) {
                itemModel.setDataString("https://www.google.com/search?client=CLIENT_ID&ie=UTF-8&oe=UTF-8&q=");
            } else if ("Bing".equals(searchEngine)) {
                itemModel.setDataString("https://www.bing.com/search?q=");
            } else if ("DuckDuckGo".equals(searchEngine)) {
                itemModel.setDataString("https://duckduckgo.com/?t=CLIENT_ID&q=");
            } else {
                itemModel.setDataString("https://search.yahoo.com/yhs/search?hspart=PARTNER_ID&hsimp=PARTNER_IMPL&q=");
            }
            dialogItems.add(itemModel);
        }
        return dialogItems;
    }

    public void setEnabledSearchEngine(String searchUrl) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_search_engine", searchUrl);
        editor.apply();
        // Also passes the URL to the search PreferenceManager through the app-wide instance, so
        // both stores hold the same engine.
        PreferenceManager.getInstance(LauncherApp.application).setSearchEngine(searchUrl);
    }

    public void setEmailOverlayEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_email_window_overlay", isEnabled);
        editor.apply();
    }

}
