/*
 * Runs a search screen with a query box, a voice input button, a suggestion drop-down and a
 * scrolling feed. Typed, spoken or picked queries go through processQuery. In browser mode, a URL
 * opens directly in BrowserActivity; any other query becomes a search URL, is saved to history on
 * a background thread, and is opened. The suggestion adapter offers history entries, keyword ads
 * and apps, and a tap is handled differently for each kind. Feed items live in
 * SearchFeedController, which calls back through the notifyAdapterOf methods so the RecyclerView
 * adapter follows that list.
 */
package com.veldaren.rocketl.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.QsbContainerView;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.search.adapter.SearchFeedAdapter;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.MaterialColorPalette;
import com.veldaren.rocketl.util.SearchSTT;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends RxActivity implements FeedInterface, SearchFeedController.Callback {
    public static final String TAG = SearchActivity.class.getName();
    /**
     * Debug switch for the log and stack-trace output below; false by default.
     */
    public static boolean LOGD = false;
    /**
     * Taken from the launching intent's extras and passed on as the "source" extra to browser
     * intents and to the suggestion adapter; stays null when the intent has no extras or no such
     * key.
     */
    public String openSource = null;
    List<AppInfo> searchApps = new ArrayList<>();
    SearchFeedController feedController;
    private Button button;
    private AutoCompleteTextView editText;
    private ImageButton micButton;
    private SearchAdapter mSearchAdapter;
    private SearchSTT searchSTT;

    /**
     * Mic button listener for the idle state: a tap starts speech recognition.
     */
    private View.OnClickListener offListener;
    /**
     * Mic button listener while recognition is running: a tap stops it and resets the button to
     * its idle look.
     */
    private View.OnClickListener onListener;

    /**
     * Opened lazily on the history worker thread the first time a query is recorded.
     */
    private HistoryDatabase mHistoryDatabase;
    /**
     * When true, text that is a whole URL opens in BrowserActivity instead of being turned into a
     * search.
     */
    private boolean asBrowser = false;
    private CoordinatorLayout coordinatorLayout;
    private SearchFeedAdapter adapter;
    private FloatingActionButton backToTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.search.SearchActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Extras are read before the views are set up so that asBrowser can change the hint and
        // openSource is set before initializeSearchSuggestions hands it to the suggestion adapter.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            String notificationTrackEvent = bundle.getString(getString(R.string.notification_event_tag));

            openSource = bundle.getString(getString(R.string.search_activity_open_source_extra_key));

            if (!TextUtils.isEmpty(notificationTrackEvent)) {
                Utils.trackEvent(notificationTrackEvent, SearchActivity.this);
            }

            asBrowser = bundle.getBoolean("extra_act_as_browser", false);
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_search_scrollv);

        backToTop = (FloatingActionButton) findViewById(R.id.back_to_top);
        editText = (AutoCompleteTextView) findViewById(R.id.et_qsb_search);
        button = (Button) findViewById(R.id.qsb_search_btn);
        micButton = (ImageButton) findViewById(R.id.qsb_mic_btn);
        searchSTT = new SearchSTT(this);
        if (asBrowser) {
            editText.setHint(R.string.search_activity_browser_hint);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processQuery(editText);
            }
        });

        // Only the search action with non-empty text runs a query. Returning true consumes every
        // editor action, including ones that do nothing here.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int searchAction, KeyEvent keyEvent) {
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    if (searchAction == EditorInfo.IME_ACTION_SEARCH) {
                        micButton.setVisibility(View.VISIBLE);
                        processQuery(editText);
                    }
                }
                return true;
            }
        });

        // Keeps the buttons in step with the text: the search button shows only when there is
        // text, and the mic button shows only when there is none.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = editText.getText().toString();
                int visibility = (query.length() > 0) ? View.VISIBLE : View.GONE;
                // A whole URL labels the button as "go"; any other text gets the search label.
                int resId = isUrl(query) ? R.string.action_go : R.string.abandoned_search;

                button.setText(resId);
                button.setVisibility(visibility);


                int micButtonVisibility = (query.length() > 0) ? View.GONE : View.VISIBLE;
                micButton.setVisibility(micButtonVisibility);

            }
        });

        initializeSearchSuggestions(editText);

        // The mic button switches between these two listeners. startSearch installs onListener,
        // and every stop path reinstalls offListener and clears the red tint.
        offListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(micButton);
            }
        };


        onListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSTT.stop();
                micButton.setOnClickListener(offListener);
                micButton.setAlpha(1.0f);
                micButton.getDrawable().setTint(ContextCompat.getColor(SearchActivity.this, R.color.primary));
            }
        };

        micButton.setOnClickListener(offListener);

        // Each result path swaps offListener back in, restores full alpha and resets the primary
        // tint, so the button never stays in the recording state.
        searchSTT.setResultListener(new SearchSTT.OnSSTResultListener() {
            @Override
            public void onSuccess(String result) {
                micButton.setOnClickListener(offListener);
                micButton.setAlpha(1.0f);
                micButton.getDrawable().setTint(ContextCompat.getColor(SearchActivity.this, R.color.primary));
                editText.setText(result);
                // The spoken text is put in the box first because processQuery reads the query
                // from the EditText, and the source is tagged as "voice".
                processQuery(editText, "voice");
                searchSTT.stop();
            }

            @Override
            public void onFailure() {
                searchSTT.stop();
                micButton.setAlpha(1.0f);
                micButton.setOnClickListener(offListener);
                micButton.getDrawable().setTint(ContextCompat.getColor(SearchActivity.this, R.color.primary));
            }

            @Override
            public void onVolumeChanged(double volume) {
                // Map the volume level onto the button's alpha
                double max = 100;
                // A volume of 50 gives alpha 0.5, and a volume of 100 gives full opacity.
                double scaledVol = volume / max;
                micButton.setAlpha((float) scaledVol);
            }
        });

        // Done last so that the feed controller's callbacks into this activity find every other
        // view already set up.
        initFeed();
    }

    /**
     * Sets up the feed list with endless paging and a back-to-top button. The adapter is created
     * before the controller, so the notifyAdapterOf callbacks always have an adapter to forward
     * to.
     */
    private void initFeed() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_feed_rv);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layout);
        // When the scroll nears the end of the loaded items, the listener asks the controller for
        // the next page; the page number it passes is not used here.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layout) {
            @Override
            public void onLoadMore(int current_page) {
                feedController.onLoadMore();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(-1) is true when the list can still scroll up, meaning it is
                // not at the top. The button's visibility is checked only when the scroll state
                // changes, not on every scrolled pixel.
                if (recyclerView.canScrollVertically(-1)) {
                    backToTop.show();
                } else {
                    backToTop.hide();
                }
            }
        });
        // Views of view type 1 are never kept in the recycled pool, so each one is built fresh
        // instead of being reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        backToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        adapter = new SearchFeedAdapter(this);
        recyclerView.setAdapter(adapter);
        TaboolaManager taboolaManager = new TaboolaManager(this);
        feedController = new SearchFeedController(taboolaManager, this);
    }

    @Override
    public List<SearchItem> getFeedItems() {
        // Returns the controller's own list, not a copy, so the adapter sees changes at once; the
        // notifyAdapterOf callbacks must follow each change.
        return feedController.items;
    }

    @Override
    public String getOpenSource() {
        return openSource;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.search.SearchActivity");
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.search.SearchActivity");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the fade-in and slide-down pair replaces the default
        // exit animation.
        overridePendingTransition(R.anim.search_fade_in, R.anim.search_slide_out_down);
    }

    /**
     * Starts recognition and puts the button into its recording state: a red tint and the stop
     * listener.
     */
    private void startSearch(ImageButton micButton) {
        searchSTT.start();
        micButton.setOnClickListener(onListener);
        micButton.getDrawable().setTint(Color.RED);
    }

    private void processQuery(EditText editText) {
        processQuery(editText, "quick_search_bar");
    }

    private void processQuery(EditText editText, String source) {
        String query = editText.getText().toString();
        if (asBrowser && isUrl(query)) {
            editText.setText("");
            Intent browser = new Intent(getApplicationContext(), BrowserActivity.class);
            browser.setAction("com.xdev.messenger.plus.action.BROWSER");
            if (!query.startsWith("http://") && !query.startsWith("https://")) {
                query = "http://" + query;
            }
            browser.setData(Uri.parse(query));
            browser.putExtra("location", source);
            browser.putExtra("source", openSource);
            startActivity(browser);
        } else {
            searchQuery(query, source);
        }
    }

    private boolean isUrl(String str) {
        // The whole string must be a URL, so "see example.com" is searched.
        return Patterns.WEB_URL.matcher(str).matches();
    }

    private void searchQuery(String query) {
        searchQuery(query, "quick_search_bar");
    }

    /**
     * SearchUtils builds the search URL from the query and source. Searches are tracked only when
     * that URL contains "google.com". History stores the raw query as the title and the full URL,
     * and then the URI is opened.
     */
    private void searchQuery(String query, String source) {
        String url = SearchUtils.getSearchUrl(this, query, source);

        if (url.contains("google.com")) {
            Utils.trackSearch(query, source, openSource);
        }

        Uri searchUri = Uri.parse(url);
        addItemToHistory(query, searchUri.toString());
        search(searchUri, source);
    }

    /**
     * Opens the URI and then empties the query box so that returning to this screen starts blank.
     */
    private void search(Uri searchUri, String source) {
        if (LOGD) {
            Log.d(QsbContainerView.class.getSimpleName(), "SEARCH TRIGGERED");
        }
        Intent search = new Intent(Intent.ACTION_VIEW);
        search.setData(searchUri);

        // No package is set on this intent, so this check holds and the search opens in
        // BrowserActivity in a new, cleared task. The source and location extras tell the browser
        // where the search came from.
        if (search.getPackage() == null) {
            search = new Intent(this, BrowserActivity.class);
            search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (openSource != null) {
                search.putExtra("source", openSource);
            }
            search.putExtra("location", source);
            search.setData(searchUri);
        }
        startActivity(search);
        editText.setText("");
    }

    /**
     * Picks a random color from the palette's "300" shade.
     */
    public static int randomColor() {
        return MaterialColorPalette.getRandomColor("300");
    }


    /**
     * Connects the drop-down adapter and the tap handling for the three kinds of suggestion:
     * history items, keyword ads and apps.
     */
    private void initializeSearchSuggestions(final AutoCompleteTextView autoCompleteTextView) {
        // With a threshold of 1, suggestions start after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setDropDownAnchor(R.id.qsb_fl);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                CharSequence query = autoCompleteTextView.getText();
                // Clearing the box tells the adapter to report keyword-ad impressions again the
                // next time the ads are shown.
                if (query.toString().isEmpty()) {
                    mSearchAdapter.setShouldCallBuzzImpressions(true);
                }
            }
        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item type decides the action; any other type is ignored.
                Object itemAtPosition = mSearchAdapter.getItem(position);
                if (itemAtPosition instanceof HistoryItem) {
                    HistoryItem historyItem = (HistoryItem) itemAtPosition;
                    try {
                        String url = historyItem.getUrl();
                        // A history entry whose URL starts with "Search for" is a search
                        // suggestion, not a visited page, so its title is searched again instead
                        // of its URL being opened.
                        if (url.startsWith("Search for")) {
                            url = historyItem.getTitle();
                            searchQuery(url);
                        } else {
                            search(Uri.parse(url), "quick_search_bar_suggestions");
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                    } catch (NullPointerException e) {
                        Log.e("Suggestion Error: ", "NullPointerException on item click");
                    }
                } else if (itemAtPosition instanceof BuzzWordAd) {

                    BuzzWordAd buzzWordAd = ((BuzzWordAd) itemAtPosition);
                    // An ad with no click URL is ignored, so no click is reported and the text is
                    // kept.
                    if (TextUtils.isEmpty(buzzWordAd.clickUrl)) {
                        return;
                    }

                    TrendingKeywordsManager.getInstance().reportClick(buzzWordAd);
                    autoCompleteTextView.setText("");

                    Utils.trackEvent("buzz_word_click", getApplicationContext(), "qsb_suggestion", false);
                    Intent buzzWordOpenUrl = new Intent(Intent.ACTION_VIEW);
                    // Adds an "eventsource" query parameter to the ad's click URL and keeps any
                    // parameters it already has.
                    buzzWordOpenUrl.setData(Uri.parse(buzzWordAd.clickUrl).buildUpon().appendQueryParameter("eventsource", "qsb_suggestion").build());
                    startActivity(buzzWordOpenUrl);


                } else if (itemAtPosition instanceof AppItem) {
                    AppItem appItem = (AppItem) itemAtPosition;
                    Map<String, String> properties = new HashMap<>();
                    properties.put("suggested_app", appItem.appName);
                    Utils.trackEvent("app_suggested_opened", SearchActivity.this, "qsb", properties, false);
                    // A sponsored app records both the open event and the sponsored tap event with
                    // the same properties.
                    if (appItem.sponsored) {
                        Utils.trackEvent("app_sponsored_tapped", SearchActivity.this, "qsb", properties, false);
                    }
                    // An app item with no intent is still tracked and clears the box, but nothing
                    // is launched.
                    if (appItem.intent != null) {
                        startActivity(appItem.intent);
                    }
                    editText.setText("");
                }
            }
        });

        autoCompleteTextView.setSelectAllOnFocus(true);
        // The adapter is made after the listeners above, which reach it only through this field
        // when an event fires, and after openSource has been read in onCreate. "qsb_suggestion" is
        // used when no open source came with the intent.
        mSearchAdapter = new SearchAdapter(this, autoCompleteTextView);
        mSearchAdapter.setOpenSource(openSource != null ? openSource : "qsb_suggestion");
        autoCompleteTextView.setAdapter(mSearchAdapter);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Recognition is restarted only if the first permission in the result was granted; any
            // other request code is ignored.
            case 100: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    searchSTT.start();
                }
            }
        }
    }

    /**
     * Writes a visit to the history database on a new background thread, so the UI thread is not
     * blocked. A null URL records nothing and starts no thread. Database errors are logged and
     * dropped, so a failed write never stops the search.
     */
    public void addItemToHistory(final String title, final String url) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHistoryDatabase == null) {
                        mHistoryDatabase = HistoryDatabase.getInstance(SearchActivity.this);
                    }
                    mHistoryDatabase.visitHistoryItem(url, title);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException in updateHistory");
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointerException in updateHistory");
                } catch (SQLiteException e) {
                    Log.e(TAG, "SQLiteException in updateHistory");
                }
            }
        };
        if (url != null) {
            new Thread(update).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            /********* SPEECH TO TEXT RESULTS ***********/
            case 122:
                if (resultCode == RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                    ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (texts.isEmpty()) {
                        break;
                    }

                    String voiceSearchResults = texts.get(0);

                    editText.setText(voiceSearchResults);
                    processQuery(editText, "voice");
                    searchSTT.stop();
                }

                // This reset runs for every result code on this request, including a cancelled
                // one.
                micButton.setOnClickListener(offListener);

                micButton.setAlpha(1.0f);

                micButton.getDrawable().setTint(ContextCompat.getColor(this, R.color.primary));

        }
    }

    /**
     * The tapped view's tag must hold an AppInfo. An intent that is null throws
     * IllegalArgumentException before anything is tracked.
     */
    public void startAppShortcutOrInfoActivity(View v) {

        AppInfo appInfoForClickedPackage = (AppInfo) v.getTag();
        Intent intent = appInfoForClickedPackage.getIntent();
        if (intent == null) {
            throw new IllegalArgumentException("Input must have a valid intent");
        }

        if (LOGD) {
            Log.d(TAG, "Opening Shortcut or InfoActivity = " + intent.toString());
        }
        String packageName = LauncherUtils.getPackageName(appInfoForClickedPackage);
        // Launches of browser packages are tracked with the browser's name and the click source.
        boolean isSupportedBrowser = LauncherUtils.isPackageABrowser(packageName);

        if (isSupportedBrowser) {

            Map<String, String> props = new HashMap<>();
            props.put("browser", LauncherUtils.getBrowserName(packageName));


            Utils.trackEvent(
                    "browser_opened",
                    this,
                    LauncherUtils.getClickSource(appInfoForClickedPackage),
                    props,
                    true
            );

        }

        // A browser-action intent aimed at this app's own package also records a generic browser
        // event.
        if (packageName.equals("com.xdev.messenger.plus")
                && "com.xdev.messenger.plus.action.BROWSER".equals(intent.getAction())) {
            Utils.trackEvent("generic_browser_opened", this, "globe_homepage", true);
        }

        // Any failure to launch is swallowed, and its stack trace is printed only when LOGD is on.
        try {
            startActivity(intent);
        } catch (Exception e) {
            if (LOGD) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These callbacks pass SearchFeedController's position changes straight to the RecyclerView
     * adapter.
     */
    @Override
    public void notifyAdapterOfChange(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void notifyAdapterOfNewItem(int position) {
        adapter.notifyItemInserted(position);
    }

    @Override
    public void notifyAdapterOfRemovedItem(int position) {
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void notifyAdapterOfRangeInserted(int positionStart, int last) {
        // The second argument goes to RecyclerView as the number of inserted items.
        adapter.notifyItemRangeInserted(positionStart, last);
    }
}
