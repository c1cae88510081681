/*
 * Supplies the rows of a search box's drop-down. On each typed query the filter reads matching
 * history from HistoryDatabase and, when Google suggestions are enabled, starts a background task.
 * That task reads a cached suggestion XML file or downloads a new one, and collects up to five
 * search rows plus installed launchable apps whose label contains the query. getSuggestions merges
 * these lists with sponsored apps and up to two trending keyword ads into mFilteredList, which
 * getView renders by item type. The filter and the task share mHistory, mSuggestions and
 * mIsExecuting. A thread started in the constructor deletes cached .sgg files older than a day.
 */
package com.veldaren.rocketl.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.SuggestedTermsManager;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.util.SponsoredApps;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchAdapter extends BaseAdapter implements Filterable {
    private static final int API = Build.VERSION.SDK_INT;
    /**
     * One day in milliseconds; it bounds both cache reuse in downloadSuggestionsForQuery and cache
     * cleanup in deleteOldCacheFiles.
     */
    private static final long DAY_IN_MILLIS = 86400000L;
    private final Context mContext;
    private final Resources.Theme mTheme;
    /**
     * XML suggestion tag and attribute names
     */
    private static final String START_INNER_TAG = "suggestion";
    private static final String SUGGESTION_ATTRIBUTE = "data";
    /**
     * Used by the background task to find launchable apps and by getView to load installed app
     * icons.
     */
    private PackageManager pm;
    /**
     * The various suggestion lists we have
     */
    private List<SearchItem> mFilteredList;
    /**
     * Replaced on every filter pass by the database lookup for the current query, and read by
     * getSuggestions.
     */
    private List<HistoryItem> mHistory;
    /**
     * Replaced only in onPostExecute: matching apps first, then at most five search rows.
     */
    private List<SearchItem> mSuggestions;
    private SearchFilter mFilter;
    /**
     * Database Management
     */
    private HistoryDatabase mDatabaseHandler;
    private final String mSearchSubtitle;
    private boolean mUseGoogle = true; // keeps track of the user preference
    /**
     * Set inside doInBackground and cleared in onPostExecute; while it is true, performFiltering
     * starts no new task.
     */
    private boolean mIsExecuting = false; // is the retrieve task executing
    boolean showApps = true;
    boolean showADPSuggestions = true;
    /**
     * While true, the next getSuggestions call records trending-ad impressions even if the popup
     * is already showing; getSuggestions clears it and setShouldCallBuzzImpressions sets it again.
     */
    boolean shouldCallBuzzImpressions = true;
    AutoCompleteTextView autoCompleteTextView;

    /**
     * The context must be an Activity, because getView casts it to get a layout inflater; its
     * application context is cast to Application for the preference lookup.
     */
    public SearchAdapter(Context c, AutoCompleteTextView view) {
        pm = c.getPackageManager();
        mDatabaseHandler = HistoryDatabase.getInstance(c.getApplicationContext());
        mTheme = c.getTheme();
        mFilteredList = new ArrayList<>();
        mHistory = new ArrayList<>();
        mSuggestions = new ArrayList<>();
        mUseGoogle = PreferenceManager.getInstance((Application) c.getApplicationContext()).getGoogleSearchSuggestionsEnabled();
        mContext = c;
        mSearchSubtitle = "Search for";
        autoCompleteTextView = view;

        // Runs the directory scan and deletions on a separate thread rather than on the caller's
        // thread.
        Thread delete = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteOldCacheFiles(mContext);
            }
        });
        delete.start();
    }

    /**
     * Looks only at .sgg files in the cache directory. A null listing ends the pass. Example: a
     * file modified 30 hours ago gives now - 24h > lastModified, so it is deleted; one modified 2
     * hours ago stays.
     */
    private void deleteOldCacheFiles(Context context) {
        File directory = new File(context.getCacheDir().toString());
        String list[] = directory.list(new NameFilter());
        if (list == null) {
            return;
        }

        long earliestTimeAllowed = System.currentTimeMillis() - DAY_IN_MILLIS;

        for (String fileName : list) {
            File file = new File(directory, fileName);
            long fileLastModified = file.lastModified();
            if (earliestTimeAllowed > fileLastModified) {
                file.delete();
            }
        }
    }


    public void setShowADPSuggestions(boolean showADPSuggestions) {
        this.showADPSuggestions = showADPSuggestions;
    }

    @Override
    public int getCount() {
        return (mFilteredList != null) ? mFilteredList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row and its SuggestionHolder when the list passes a convertView; a
        // new row is inflated only when none is given.
        View v = convertView;
        SearchItem item = mFilteredList.get(position);
        SearchAdapter.SuggestionHolder sh;

        if (v == null) {
            // Requires mContext to be an Activity; any other context type fails this cast.
            LayoutInflater vi = ((Activity) mContext).getLayoutInflater();
            v = vi.inflate(R.layout.two_line_autocomplete, parent, false);
            sh = new SearchAdapter.SuggestionHolder();
            sh.mTitle = v.findViewById(R.id.title);
            sh.mUrl = v.findViewById(R.id.url);
            sh.mImage = v.findViewById(R.id.suggestionIcon);
            v.setTag(sh);
        } else {
            sh = (SearchAdapter.SuggestionHolder) v.getTag();
        }

        if (item instanceof HistoryItem) {
            HistoryItem web = (HistoryItem) item;
            sh.mTitle.setText(web.getTitle());
            sh.mUrl.setText(web.getUrl());
            int drawableResource = R.drawable.ic_history;
            // Only these three icons are used; any other image id keeps the history icon assigned
            // above.
            switch (web.getImageId()) {
                case R.drawable.ic_history:
                    drawableResource = R.drawable.ic_history;
                    break;
                case R.drawable.ic_bookmark:
                    drawableResource = R.drawable.ic_bookmark;
                    break;
                case R.drawable.ic_search:
                    drawableResource = R.drawable.ic_search;
                    break;
            }

            // The theme-aware getDrawable overload exists only from Lollipop on, so older releases
            // use the one-argument form.
            if (API < Build.VERSION_CODES.LOLLIPOP) {
                sh.mImage.setImageDrawable(mContext.getResources().getDrawable(drawableResource));
            } else {
                sh.mImage.setImageDrawable(mContext.getResources().getDrawable(drawableResource, mTheme));
            }
            sh.mUrl.setVisibility(View.VISIBLE);
        } else if (item instanceof AppItem) {
            AppItem app = (AppItem) item;
            sh.mTitle.setText(app.appName);
            try {
                // Installed apps get their icon from the package manager here, while sponsored
                // apps carry a ready bitmap. If the package is no longer found, the row keeps the
                // title and subtitle already set and whatever image it had before.
                if (!app.sponsored) {
                    sh.mUrl.setText("Installed");
                    sh.mImage.setImageDrawable(pm.getApplicationIcon(app.packageName));
                } else {
                    sh.mUrl.setText("Sponsored");
                    sh.mImage.setImageBitmap(app.icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        } else if (item instanceof BuzzWordAd) {
            BuzzWordAd buzzWordAd = (BuzzWordAd) item;

            sh.mTitle.setText(buzzWordAd.keyword);
            sh.mUrl.setText("Trending");
            sh.mImage.setImageResource(R.drawable.ic_trending_up_black_24dp);
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        // Creates one filter lazily and reuses it for every query.
        if (mFilter == null) {
            mFilter = new SearchFilter();
        }
        return mFilter;
    }

    /**
     * The cache file is named by the query's hashCode plus .sgg, so each distinct query string
     * maps to its own file. A file modified within the last day is reused without a request: one
     * written 2 hours ago passes because now - 24h < lastModified. An absent file reports
     * lastModified 0 and never passes.
     */
    private File downloadSuggestionsForQuery(String query) {
        File outputFile = new File(mContext.getCacheDir(), query.hashCode() + ".sgg");
        if (System.currentTimeMillis() - DAY_IN_MILLIS < outputFile.lastModified()) {
            return outputFile;
        }

        // When offline, the file is returned as it is, which may be stale or absent; the caller
        // then has no Google suggestions to read.
        if (!isNetworkConnected(mContext)) {
            return outputFile;
        }

        try {
            // The query is URL-encoded as ISO-8859-1, the same charset the task's parser uses to
            // read the reply. The address built from Utils.serverUrl is what gets requested.
            URL url = new URL(Utils.serverUrl(mContext, "https://google.com/complete/search?q=" + URLEncoder.encode(query, "ISO-8859-1") + "&output=toolbar&hl=en"));
            // Wraps the connection in Firebase Performance instrumentation before it is used.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            if (in != null) {
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                // Copies the response into the cache file one byte at a time until the stream
                // ends.
                int buff = in.read();
                while (buff != -1) {
                    outputStream.write(buff);
                    buff = in.read();
                }

                outputStream.flush();
                outputStream.close();
            }
            // Stamping the current time restarts the one-day reuse window checked at the top of
            // this method.
            outputFile.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputFile;
    }

    private boolean isNetworkConnected(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return ni != null && ni.isConnected();
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Runs in the background with the lower-cased query. It builds search rows from the cached or
     * downloaded XML and puts matching launchable apps in front of them. onPostExecute then
     * publishes the list on the UI thread.
     */
    private class RetrieveSearchSuggestions extends AsyncTask<String, Void, List<SearchItem>> {
        /**
         * Created on first use within this task; performFiltering starts a new task for each
         * lookup, so these are not reused across queries.
         */
        private XmlPullParserFactory mFactory;
        private XmlPullParser mXpp;

        @Override
        protected List<SearchItem> doInBackground(String... input) {
            mIsExecuting = true;
            List<SearchItem> filter = new ArrayList<SearchItem>();
            String query = input[0];

            query = query.replace(" ", "+");


            // Passes the query exactly as received; URLEncoder encodes the spaces when the request
            // is built.
            File suggestionFile = downloadSuggestionsForQuery(input[0]);

            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(suggestionFile));

                if (mFactory == null) {
                    mFactory = XmlPullParserFactory.newInstance();
                    mFactory.setNamespaceAware(true);
                }

                if (mXpp == null) {
                    mXpp = mFactory.newPullParser();
                }

                mXpp.setInput(is, "ISO-8859-1");

                int eventType = mXpp.getEventType();
                int counter = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Each suggestion start tag yields one row. Its data attribute becomes the URL
                    // and, quoted after the subtitle, the title: data=cats gives the title Search
                    // for "cats".
                    if (eventType == XmlPullParser.START_TAG && START_INNER_TAG.equals(mXpp.getName())) {
                        String newSuggestion = mXpp.getAttributeValue(null, SUGGESTION_ATTRIBUTE);
                        // creating history items
                        filter.add(new HistoryItem(mSearchSubtitle + " \"" + newSuggestion + '"', newSuggestion, R.drawable.ic_search));
                        counter++;
                        // Parsing stops after five rows, which matches the five-row Google limit
                        // in getSuggestions.
                        if (counter >= 5) {
                            break;
                        }
                    }
                    eventType = mXpp.next();
                }
            } catch (Exception e) {
                // a missing (offline, server down) or broken suggestion file gives no Google rows;
                // the installed apps below are still looked up
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // get suggested installed apps
            if (showApps) {
                // Finds every launcher activity, then keeps those whose package has a launch
                // intent, whose label has no "com." and whose lower-cased label contains the
                // query.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
                for (int i = 0; i < list.size(); i++) {
                    ResolveInfo info = list.get(i);
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                        String appName = appInfo.loadLabel(pm).toString();
                        Intent launchIntent = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
                        if (launchIntent != null && appName != null) {
                            // skip labels that look like package names
                            if (!appName.contains("com.")) {
                                // make sure it contains the current query string
                                if (appName.toLowerCase().contains(input[0])) {
                                    // load icon lazily in getView
                                    AppItem appEntry = new AppItem();
                                    appEntry.intent = launchIntent;
                                    appEntry.appName = appName;
                                    appEntry.packageName = appInfo.packageName;
                                    // Each match is inserted at index 0, so apps come before the
                                    // search rows, in reverse launcher-query order.
                                    filter.add(0, appEntry);
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return filter;
        }

        @Override
        protected void onPostExecute(List<SearchItem> result) {
            // Replaces the suggestions with this task's result and rebuilds the rows from it
            // together with the current mHistory.
            mSuggestions = result;
            mFilteredList = getSuggestions();

            // notify UI of changes
            notifyDataSetChanged();
            // Cleared only after publishing, so a filter pass made while the task runs starts no
            // second task.
            mIsExecuting = false;
        }

    }

    /**
     * Holds the views of a suggestion row
     */

    private class SuggestionHolder {
        TextView mTitle;
        TextView mUrl;
        ImageView mImage;
    }

    /**
     * Row order is up to two trending ads, then sponsored apps, then history, then mSuggestions
     * (apps first, then search rows). Sponsored apps are inserted at 0 first, and the ads are
     * inserted at 0 after them.
     */
    public List<SearchItem> getSuggestions() {
        List<SearchItem> filteredList = new ArrayList<SearchItem>();
        int numLookupCount = 5; // show at most 5 google suggestions at a time

        int googleSuggestionsSize = (mSuggestions == null) ? 0 : mSuggestions.size();
        int historySuggestionsSize = (mHistory == null) ? 0 : mHistory.size();

        // fewer google suggestions leave room for more history items
        int googleLimit = numLookupCount, historyLimit;
        // Example: 2 Google rows are fewer than 4, so historyLimit = 5 - 2 = 3. With 4 or more
        // Google rows, historyLimit is 1.
        if (googleSuggestionsSize < (numLookupCount - 1)) {
            historyLimit = numLookupCount - googleSuggestionsSize;
        } else {
            historyLimit = 1;
        }
        // One extra history row when Google suggestions are off.
        if (!mUseGoogle) {
            historyLimit += 1;
        }
        if (showApps && SponsoredApps.hasSponsored()) {
            filteredList.addAll(0, SponsoredApps.getSponsoredAppItem(mContext));
        }

        if (showADPSuggestions) {
            SuggestedTermsManager keywordsManager = SuggestedTermsManager.getInstance();
            ArrayList<BuzzWordAd> items = keywordsManager.getSuggestions();
            ArrayList<BuzzWordAd> buzzWordAds = new ArrayList<>();

            // Takes at most the first two trending ads. An impression is recorded when the popup
            // is not yet showing or the flag is set. The flag is cleared afterwards, so rebuilds
            // while the popup stays open record nothing more.
            for (int i = 0; i < items.size() && i < 2; i++) {
                BuzzWordAd buzzWordAd = items.get(i);
                if (!autoCompleteTextView.isPopupShowing() || shouldCallBuzzImpressions) {
                    buzzWordAd.callImpression(openSource, "qsb_suggestion");
                }
                buzzWordAds.add(buzzWordAd);
            }

            if (!buzzWordAds.isEmpty()) filteredList.addAll(0, buzzWordAds);
            shouldCallBuzzImpressions = false;
        }

        // add history suggestions
        int i;
        for (i = 0; i < historySuggestionsSize && i < historyLimit && i < mHistory.size(); i++) {
            filteredList.add(mHistory.get(i));
        }

        // add google suggestions
        for (i = 0; i < googleSuggestionsSize && i < googleLimit; i++) {
            // Apps sit at the front of mSuggestions, so they count against the same five-row
            // limit.
            filteredList.add(mSuggestions.get(i));
        }
        return filteredList;
    }

    /**
     * performFiltering runs on the filter's worker thread: it starts the suggestion task and loads
     * history synchronously. publishResults then runs on the UI thread.
     */
    public class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null) {
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                // store the new history items
                if (mUseGoogle && !mIsExecuting) {
                    RetrieveSearchSuggestions task = new RetrieveSearchSuggestions();
                    // The task publishes its own result later through onPostExecute, separately
                    // from this filter pass.
                    task.execute(query);
                }

                if (mDatabaseHandler == null) {
                    mDatabaseHandler = HistoryDatabase.getInstance(mContext.getApplicationContext());
                }
                // retrieve items from the database that contain the query
                mHistory = mDatabaseHandler.findItemsContaining(constraint.toString());
                // A count of 1 marks the result as non-empty, so the drop-down is shown for any
                // non-null query. The rows come from mFilteredList, not from results.values.
                results.count = 1;
            }
            return results;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof BuzzWordAd) {
                BuzzWordAd buzzWordAd = (BuzzWordAd) resultValue;
                return buzzWordAd.keyword;
            } else if (resultValue instanceof HistoryItem) {
                HistoryItem item = (HistoryItem) resultValue;
                return item.getUrl();
            } else {
                AppItem appItem = (AppItem) resultValue;
                return appItem.appName;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // with Google suggestions off no lookup runs, so the rows are rebuilt here
            if (!mUseGoogle) {
                mFilteredList = getSuggestions();
            }
            // With Google on, this refreshes the rows still built from the previous lookup;
            // onPostExecute rebuilds them, including the new history, once the task finishes.
            notifyDataSetChanged();
        }

    }

    /**
     * Filters for google suggestion xml files
     */
    private class NameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(".sgg");
        }
    }

    /**
     * Source label sent with each trending-ad impression recorded in getSuggestions.
     */
    public void setOpenSource(String openSource) {
        this.openSource = openSource;
    }

    private String openSource;

    public void setShowApps(boolean showApps) {
        this.showApps = showApps;
    }

    /**
     * Setting this to true makes the next getSuggestions call record impressions again.
     */
    public void setShouldCallBuzzImpressions(boolean shouldCallBuzzImpressions) {
        this.shouldCallBuzzImpressions = shouldCallBuzzImpressions;
    }
}
