/*
 * Drives the launcher's slide-out panel. It has a search box that sends a URL to BrowserActivity
 * or a query to the search URL from SearchUtils. A mic button starts speech input, whose result
 * comes back through onActivityResult. A news list is fed by NewsFeedController through the
 * FeedInterface and Callback methods. The context must be the launcher Activity already holding
 * the panel's views, since the constructor casts it and looks them up, and getActivity casts it to
 * MainLauncher.
 */
package com.veldaren.rocketl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.customcontent.news.NewsFeedAdapter;
import com.veldaren.rocketl.customcontent.news.NewsFeedController;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.SearchUtils;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.util.SearchSTT;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationPanel implements SwipeRefreshLayout.OnRefreshListener, FeedInterface, NewsFeedController.Callback {
    /**
     * Kept so onActivityResult can put the same listener back on the mic button after a voice
     * result.
     */
    private View.OnClickListener offListener;
    private AutoCompleteTextView editText;
    /**
     * Fetched on the history thread the first time an item is stored.
     */
    private HistoryDatabase mHistoryDatabase;
    private NewsFeedAdapter newsFeedAdapter;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NewsFeedController newsFeedController;
    private Context context;
    private SearchSTT searchSTT;
    private ImageButton micButton;
    /**
     * onActivityResult only handles voice results while this drawer is open.
     */
    SlidingDrawer slidingDrawer;

    /**
     * Finds the panel's views in the host activity's layout (layout_notification_panel, included
     * by the launcher layout), sets the search box, mic and refresh listeners and loads the feed.
     */
    public NotificationPanel(Context context) {
        this.context = context;
        Activity activity = (Activity) context;
        slidingDrawer = (SlidingDrawer) activity.findViewById(R.id.notification_panel_drawer);
        editText = (AutoCompleteTextView) activity.findViewById(R.id.notification_panel_et_search);
        micButton = (ImageButton) activity.findViewById(R.id.notification_panel_mic_btn);
        swipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.notification_panel_refresh);
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.notification_panel_rv);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Search action with non-empty text runs a query. Returning true consumes
                // every editor action, so any other key, or Search on an empty box, does nothing.
                if (!TextUtils.isEmpty(editText.getText().toString()) && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    processQuery("quick_search_bar");
                }
                return true;
            }
        });

        searchSTT = new SearchSTT(activity);
        offListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSTT.start();
                // The red tint marks listening, and onActivityResult restores the primary color.
                micButton.getDrawable().setTint(Color.RED);
            }
        };
        micButton.setOnClickListener(offListener);

        newsFeedController = new NewsFeedController(this);
        // The adapter gets this panel as its FeedInterface, reading items through getFeedItems and
        // the host through getActivity.
        newsFeedAdapter = new NewsFeedAdapter(this, NewsFeedAdapter.FeedLocation.LAUNCHER_NOTIFICATION_PANE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsFeedAdapter);
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Each page the controller loads is appended and reported through
                // notifyAdapterOfRangeInserted.
                newsFeedController.loadMoreFeaturedContent();
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
        swipeRefreshLayout.setOnRefreshListener(this);
        newsFeedController.loadFeaturedContent();
    }

    @Override
    public List<SearchItem> getFeedItems() {
        // The adapter reads the controller's own list, not a copy, so it sees the items the
        // controller adds.
        return newsFeedController.items;
    }

    @Override
    public String getOpenSource() {
        return "notif_panel_open_source";
    }

    @Override
    public Activity getActivity() {
        // A host Activity that is not MainLauncher makes this cast throw ClassCastException.
        return (MainLauncher) context;
    }

    @Override
    public void notifyDataSetChanged() {
        newsFeedAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyAdapterOfRangeInserted(int start, int end) {
        newsFeedAdapter.notifyItemRangeInserted(start, end);
    }

    @Override
    public void onRefresh() {
        // A pull reloads from the first page, and reset lets endless scrolling count pages from
        // the start again.
        newsFeedController.loadFeaturedContent();
        endlessRecyclerOnScrollListener.reset();
        // The spinner is hidden right away, not when the new content arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // Results with any other request code, or arriving while the drawer is closed, return
        // false so the caller can handle them.
        if(slidingDrawer.isOpened() && requestCode == 122) {
            handled = true;
            if (resultCode == Activity.RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // No voice results leave the query as it is.
                if (!matches.isEmpty()) {
                    // RecognizerIntent lists matches from most to least confident, so the first
                    // one is used.
                    String input = matches.get(0);

                    // The text goes into the box first because processQuery reads its input from
                    // there.
                    editText.setText(input);

                    processQuery("voice");

                    // Stop listening right away, don't wait for a pause
                    searchSTT.stop();
                }
            }

            // Whatever the result, even a cancel, the mic returns to idle with its click listener,
            // full opacity and primary tint.
            micButton.setOnClickListener(offListener);
            micButton.setAlpha(1.f);
            micButton.getDrawable().setTint(ContextCompat.getColor(context, R.color.primary));
        }
        return handled;
    }

    /**
     * Stores the visit on a new thread so the database write stays off the UI thread. A null url
     * stores nothing, and database errors are only logged.
     */
    public void addItemToHistory(final String title, final String url) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHistoryDatabase == null) {
                        mHistoryDatabase = HistoryDatabase.getInstance(context);
                    }

                    mHistoryDatabase.visitHistoryItem(url, title);
                } catch (IllegalStateException ise) {
                    android.util.Log.e("NotificationPanel", "IllegalStateException in updateHistory");
                } catch (NullPointerException npe) {
                    android.util.Log.e("NotificationPanel", "NullPointerException in updateHistory");
                } catch (SQLiteException sqle) {
                    android.util.Log.e("NotificationPanel", "SQLiteException in updateHistory");
                }
            }};

        if (url!=null) {
            new Thread(update).start();
        }
    }

    private boolean isUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        // The whole text must be a URL, so "see example.com now" is searched.
        return m.matches();
    }

    private void processQuery(String location) {
        String input = editText.getText().toString();
        String openSource = "custom_notification_panel";

        if (isUrl(input)) {
            editText.setText("");
            final Intent intent = new Intent(context.getApplicationContext(), BrowserActivity.class);
            intent.setAction("com.xdev.messenger.plus.action.BROWSER");
            if (!input.startsWith("http://") && !input.startsWith("https://")) {
                input = "http://" + input;
            }
            intent.setData(Uri.parse(input));
            // location tells BrowserActivity which control started the query, such as
            // quick_search_bar or voice.
            intent.putExtra("location", location);
            intent.putExtra("source", openSource);
            context.startActivity(intent);
        } else {
            searchQuery(input, openSource, location);
        }
    }

    /**
     * When the view intent names no package, the URI opens in BrowserActivity with the source and
     * location extras. In both branches the box is then cleared and unfocused.
     */
    private void search(Uri uri, String openSource, String locationSource) {
        Log.d(QsbContainerView.class.getSimpleName(), "SEARCH TRIGGERED");
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        if (intent.getPackage() == null) {
            final Intent browserIntent = new Intent(context, BrowserActivity.class);
            // CLEAR_TASK together with NEW_TASK replaces any existing task for BrowserActivity, so
            // the query opens on a fresh stack.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (openSource != null) {
                browserIntent.putExtra("source", openSource);
            }
            browserIntent.putExtra("location", locationSource);
            browserIntent.setData(uri);
            context.startActivity(browserIntent);
        } else {
            context.startActivity(intent);
        }
        editText.setText("");
        editText.clearFocus();
    }

    private void searchQuery(String query, String openSource, String locationSource) {
        String url = SearchUtils.getSearchUrl(context, query, locationSource);
        // Only search URLs containing google.com are reported to trackSearch.
        if (url.contains("google.com")) {
            Utils.trackSearch(query, locationSource, openSource);
        }
        final Uri uri = Uri.parse(url);
        // History stores the raw query as the title and the full search URL as the address.
        addItemToHistory(query, uri.toString());
        search(uri, openSource, locationSource);
    }
}
