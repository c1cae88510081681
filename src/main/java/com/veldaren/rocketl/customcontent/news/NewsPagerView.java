/*
 * Right-swipe content page that puts a tabbed pager of news categories under a search box. Typed
 * text, voice results and chosen drop-down suggestions all end in processQuery, searchQuery or
 * search. These either open BrowserActivity with the text as a URL or open a search URL built by
 * SearchUtils, recording the search in the history database on a background thread. The mic button
 * swaps between two click listeners, offListener to start speech capture and onListener to stop
 * it, and each path that ends capture restores the idle listener, alpha and tint. Touch
 * interception decides when the parent may take swipes away from the pager.
 */
package com.veldaren.rocketl.customcontent.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.QsbContainerView;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.base.RxRightSwipeContentView;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.AppItem;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.HistoryItem;
import com.veldaren.rocketl.search.SearchAdapter;
import com.veldaren.rocketl.search.SearchUtils;
import com.veldaren.rocketl.util.SearchSTT;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsPagerView extends RxRightSwipeContentView {
    private Context context;
    private ViewPager viewPager;
    private HistoryDatabase mHistoryDatabase;
    private AutoCompleteTextView editText;
    private Button button;
    /**
     * Set on each ACTION_DOWN to whether the pager shows its last page; a leftward move is handed
     * to the parent only while this holds.
     */
    private boolean isFirstTab;
    /**
     * Full display size, filled in init; a down touch inside it blocks the parent from
     * intercepting. It stays empty if no WindowManager is found, and an empty Rect contains no
     * point.
     */
    private Rect screenSize;
    /**
     * X of the last ACTION_DOWN, compared with later moves to tell the swipe direction.
     */
    private float originX;
    private ImageButton micButton;
    /**
     * Idle mic handler that starts speech capture; it is swapped for onListener while listening.
     */
    private View.OnClickListener offListener;
    /**
     * Listening mic handler: stops capture and puts back the idle listener, full alpha and primary
     * tint.
     */
    private View.OnClickListener onListener;
    private SearchSTT searchSTT;
    private SearchAdapter mSearchAdapter;


    public NewsPagerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public String getType() {
        return "news";
    }

    public long getCustomScreenId() {
        return -304L;
    }

    public void invalidate() {
    }

    public boolean onContentShown(boolean wasHidden) {
        Utils.trackEvent("app_impression", getContext(), "news_widget", false);
        return super.onContentShown(wasHidden);
    }


    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                originX = x;
                if (viewPager.getAdapter() != null) {
                    // Compares the current page with the adapter's last index; for example, page 0
                    // of an adapter with count 1 gives true.
                    isFirstTab = viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1;
                }

                // A down touch inside the display rectangle stops the parent from intercepting the
                // gesture, so the pager and feed get it first. Outside it, the parent may
                // intercept again.
                if (screenSize.contains((int) x, (int) y)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger always lets the parent intercept again for the next gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // A move left of the down point on the last page gives the gesture back to the
                // parent and hides the keyboard. For example, down at x=300 and a move to x=250
                // gives -50, which qualifies.
                if (x - originX < 0 && isFirstTab) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    resetFocus();
                }
                break;
            default:
                break;
        }

        // Never takes the events itself; it only changes whether the parent may intercept them.
        return false;
    }



    public boolean shouldHideNavBar() {
        return false;
    }

    /**
     * Records a visit on a new thread so the database write stays off the UI thread, and a null
     * url skips it. The database instance is fetched lazily on first use. The listed exceptions
     * are logged, not thrown, so a failed write loses only this one entry.
     */
    public void addItemToHistory(final String title, final String url) {
        Runnable updateRecentHistoryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHistoryDatabase == null) {
                        mHistoryDatabase = HistoryDatabase.getInstance(context);
                    }
                    mHistoryDatabase.visitHistoryItem(url, title);
                } catch (IllegalStateException e) {
                    Log.e("NewsView", "IllegalStateException in updateHistory");
                } catch (NullPointerException e) {
                    Log.e("NewsView", "NullPointerException in updateHistory");
                } catch (SQLiteException e) {
                    Log.e("NewsView", "SQLiteException in updateHistory");
                }
            }
        };
        if (url != null) {
            new Thread(updateRecentHistoryRunnable).start();
        }

    }


    /**
     * Measures the display before inflating, because onInterceptTouchEvent relies on screenSize;
     * the list from loadCategories sizes the pager.
     */
    void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenSize = new Rect();

        if (wm != null) {
            wm.getDefaultDisplay().getRectSize(screenSize);
        }

        List<String> categories = loadCategories();
        initViews(categories);
    }

    /**
     * Suggestions appear after one typed character and drop down under the search bar container.
     * The empty-text watcher and the item click handler are attached before the adapter is set,
     * and selecting all on focus lets a new query replace old text.
     */
    private void initializeSearchSuggestions(AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setDropDownAnchor(R.id.news_qsb_fl);
        setTextChangeListener(autoCompleteTextView);
        setDropDownItemClickListener(autoCompleteTextView);
        autoCompleteTextView.setSelectAllOnFocus(true);
        mSearchAdapter = new SearchAdapter(context, autoCompleteTextView);
        mSearchAdapter.setOpenSource("qsb_suggestion");
        autoCompleteTextView.setAdapter(mSearchAdapter);
    }

    /**
     * Needs context to be a MainLauncher, for its fragment manager, and an Activity, for
     * SearchSTT; any other context throws ClassCastException here.
     */
    private void initViews(List<String> categories) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_newsview, this, true);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager_news);
        NewsPagerAdapter newsPagerAdapter = new NewsPagerAdapter((((MainLauncher) context).getFragmentManager()), categories);
        viewPager.setAdapter(newsPagerAdapter);
        // Opens on the last category page; with the single Trending category that is index 0.
        viewPager.setCurrentItem(categories.size() - 1);


        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs_news);
        tabLayout.setupWithViewPager(viewPager);

        editText = (AutoCompleteTextView) view.findViewById(R.id.news_et_qsb_search);
        button = (Button) view.findViewById(R.id.news_qsb_search_btn);
        micButton = (ImageButton) view.findViewById(R.id.news_qsb_mic_btn);
        searchSTT = new SearchSTT((Activity) context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processQuery();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Searches only for the IME search action with non-empty text, but returns true in
                // every case, so other editor actions are consumed too.
                if (!TextUtils.isEmpty(editText.getText().toString()) && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    micButton.setVisibility(VISIBLE);
                    processQuery();
                }
                return true;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String queryText = editText.getText().toString();

                int visible;
                if (queryText.length() > 0) {
                    visible = VISIBLE;
                } else {
                    visible = GONE;
                }
                // Uses R.string.action_go when the whole text is a URL and
                // R.string.abandoned_search otherwise. The button shows only while there is text,
                // and the mic button shows only while the box is empty.
                button.setText(isUrl(queryText) ? R.string.action_go : R.string.abandoned_search);
                button.setVisibility(visible);


                visible = queryText.length() > 0 ? GONE : VISIBLE;
                micButton.setVisibility(visible);
            }
        });
        initializeSearchSuggestions(editText);
        offListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(micButton);
            }
        };

        onListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSTT.stop();
                micButton.setOnClickListener(offListener);
                micButton.setAlpha(1f);
                micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
            }
        };

        micButton.setOnClickListener(offListener);

        // Both outcomes return the mic button to its idle state. On success the recognized text
        // goes into the box and is searched with the voice location before capture stops.
        searchSTT.setResultListener(new SearchSTT.OnSSTResultListener() {
            @Override
            public void onSuccess(String result) {
                micButton.setOnClickListener(offListener);
                micButton.setAlpha(1f);
                micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
                editText.setText(result);
                processQuery("voice");
                searchSTT.stop();
            }

            @Override
            public void onFailure() {
                searchSTT.stop();
                micButton.setAlpha(1f);
                micButton.setOnClickListener(offListener);
                micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
            }

            @Override
            public void onVolumeChanged(double v) {
                // Maps the reported level straight to opacity; for example, a level of 40 gives
                // alpha 0.4.
                micButton.setAlpha((float) (v / 100.0));
            }
        });
    }

    /**
     * Uses matches(), so only text that is a URL as a whole counts. For example, "see example.com
     * now" is searched.
     */
    private boolean isUrl(String input) {
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Returns a single category, so the pager has one tab.
     */
    private List<String> loadCategories() {
        List<String> categories = new ArrayList<>();
        categories.add("Trending");
        return categories;
    }


    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 122 and reports it as handled; any other code returns false so
        // other handlers can take it. With RESULT_OK and recognizer results, the first match is
        // searched. An empty match list returns early without resetting the mic button, and any
        // other result just restores the idle mic state.
        if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result.isEmpty()) return true;
                editText.setText(result.get(0));
                processQuery("voice");
                searchSTT.stop();
            }
            micButton.setOnClickListener(offListener);
            micButton.setAlpha(1f);
            micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
            return true;
        }
        return false;
    }


    private void processQuery() {
        processQuery("quick_search_bar");
    }

    /**
     * A whole-text URL is cleared from the box and opened in BrowserActivity, with the current
     * tab's category as the source extra. Any other text becomes a web search with an empty
     * category name.
     */
    private void processQuery(String location) {
        String query = editText.getText().toString();
        String categoryName = "";
        if (isUrl(query)) {
            editText.setText("");
            NewsPagerAdapter pagerAdapter = (NewsPagerAdapter) viewPager.getAdapter();
            if(pagerAdapter!=null)
                categoryName = pagerAdapter.categories.get(viewPager.getCurrentItem());
            Intent intent = new Intent(context.getApplicationContext(), BrowserActivity.class);
            intent.setAction("com.xdev.messenger.plus.action.BROWSER");
            if (!query.startsWith("http://") && !query.startsWith("https://"))
                query = "http://" + query;
            intent.setData(Uri.parse(query));
            intent.putExtra("location", location);
            intent.putExtra("source", categoryName);
            context.startActivity(intent);
        } else {
            searchQuery(query, categoryName, location);
        }
    }

    /**
     * Builds the engine URL with SearchUtils and sends search tracking only when that URL contains
     * the domain checked here. It then records the query as the history title with the URL, and
     * launches it.
     */
    private void searchQuery(String query, String categoryName, String location) {
        String searchUrl = SearchUtils.getSearchUrl(context, query, location);
        if (searchUrl.contains("google.com")) {
            Utils.trackSearch(query, location, categoryName);
        }
        Uri uri = Uri.parse(searchUrl);
        addItemToHistory(query, uri.toString());
        search(uri, categoryName, location);
    }

    /**
     * An ACTION_VIEW intent has no package right after construction, so the branch replaces it
     * with a BrowserActivity intent in a new, cleared task carrying the source and location
     * extras. The box is emptied and unfocused after the launch.
     */
    private void search(Uri uri, String categoryName, String location) {
        Log.d(QsbContainerView.class.getSimpleName(), "SEARCH TRIGGERED");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);

        if (intent.getPackage() == null) {
            intent = new Intent(context, BrowserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (categoryName != null)
                intent.putExtra("source", categoryName);
            intent.putExtra("location", location);
            intent.setData(uri);
        }
        context.startActivity(intent);
        editText.setText("");
        editText.clearFocus();
    }

    /**
     * Whenever the text becomes empty, calls setShouldCallBuzzImpressions(true) on the adapter
     * again.
     */
    private void setTextChangeListener(final AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (autoCompleteTextView.getText().toString().isEmpty()) {
                    mSearchAdapter.setShouldCallBuzzImpressions(true);
                }
            }
        });
    }

    /**
     * Handles a tapped suggestion by its type: history entries, buzz-word ads or app items. Any
     * other type is ignored.
     */
    private void setDropDownItemClickListener(final AutoCompleteTextView autoCompleteTextView) {
        autoCompleteTextView
                .setOnItemClickListener(new AdapterView.OnItemClickListener()

                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View
                            view, int position, long id) {
                        Object item = mSearchAdapter.getItem(position);
                        if (item instanceof HistoryItem) {
                            HistoryItem historyItem = (HistoryItem) item;
                            try {
                                String url = historyItem.getUrl();
                                // Entries whose stored url begins with "Search for" keep the query
                                // in their title, so the title is searched again; the others are
                                // opened directly as URLs.
                                if (url.startsWith("Search for")) {
                                    url = historyItem.getTitle();

                                    searchQuery(url, "history_item_" + historyItem.getTitle(), "news_tab_qsb_suggestion");
                                } else {
                                    search(Uri.parse(url), "history_item_url", "news_tab_qsb_suggestion");
                                }
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);

                            } catch (NullPointerException e) {

                                // A null url or a missing input service ends here and is only
                                // logged.
                                Log.e("Suggestion Error: ", "NullPointerException on item click");

                            }
                        } else if (item instanceof BuzzWordAd) {
                            BuzzWordAd buzzWordItem = (BuzzWordAd) item;
                            // Ads without a click URL do nothing. Others report the click, clear
                            // the box and open the URL with eventsource=qsb_suggestion appended,
                            // so a URL with no query gains "?eventsource=qsb_suggestion".
                            if (!TextUtils.isEmpty(buzzWordItem.clickUrl)) {
                                TrendingKeywordsManager.getInstance().reportClick(buzzWordItem);
                                autoCompleteTextView.setText("");
                                Utils.trackEvent("buzz_word_click", context.getApplicationContext(), "qsb_suggestion", false);
                                Intent buzzWordIntent = new Intent(Intent.ACTION_VIEW);
                                Uri buzzWordUri = Uri.parse(buzzWordItem.clickUrl).buildUpon().appendQueryParameter("eventsource", "qsb_suggestion").build();
                                buzzWordIntent.setData(buzzWordUri);
                                context.startActivity(buzzWordIntent);
                            }
                        } else if (item instanceof AppItem) {
                            AppItem appItem = (AppItem) item;
                            HashMap<String, String> eventValues = new HashMap<>();
                            eventValues.put("suggested_app", appItem.appName);

                            Utils.trackEvent("app_suggested_opened", context, "qsb", eventValues, false);
                            // Sponsored apps send a second event on top of the open event, both
                            // carrying the app name.
                            if (appItem.sponsored) {
                                Utils.trackEvent("app_sponsored_tapped", context, "qsb", eventValues, false);
                            }

                            // An app item without an intent still clears the box but launches
                            // nothing.
                            if (appItem.intent != null) {
                                context.startActivity(appItem.intent);
                            }
                            editText.setText("");
                        }
                    }
                });
    }

    /**
     * Hides the keyboard using this view's window token and drops focus from the search box;
     * called when a leftward swipe hands the gesture to the parent.
     */
    private void resetFocus() {
        InputMethodManager mInputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null)
            mInputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        if (editText.hasFocus()) {
            editText.clearFocus();
        }
    }

    /**
     * Starts capture and swaps in onListener so the next tap stops it. The red tint marks
     * listening until a result, a failure or that tap resets it.
     */
    private void startSearch(final ImageButton btn) {
        searchSTT.start();
        btn.setOnClickListener(onListener);
        btn.getDrawable().setTint(Color.RED);
    }
}
