/*
 * An in-app browser screen: a toolbar, an autocomplete address bar and a WebView. Typed text or a
 * chosen suggestion goes through searchTheWeb or the suggestion click listener, which either loads
 * it as an address or builds a search URL. Page events from the two WebView client classes flow
 * back through updateUrl, which refreshes the bar and reports each search-result URL once through
 * Utils.trackSearch. The location and source labels, trackingSet and searchFromHomePage are state
 * shared by these paths. The page favicon drives the toolbar colour through Palette and the two
 * static colour helpers.
 */
package com.veldaren.rocketl.browser;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.search.HistoryItem;
import com.veldaren.rocketl.search.PreferenceManager;
import com.veldaren.rocketl.search.SearchAdapter;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashSet;

/**
 * Also acts as the toolbar menu listener, so onMenuItemClick receives the share item registered in
 * onCreate.
 */
public class BrowserActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    Toolbar mToolbar;
    WebView mWebView;
    AutoCompleteTextView urlBar;
    /**
     * Field instances installed by handleNewIntent; onCreate installs separate fresh instances
     * first, and they behave the same because neither class holds state of its own.
     */
    LauncherWebViewClient mWebViewClient = new LauncherWebViewClient();
    LauncherWebChromeClient mWebViewChromeClient = new LauncherWebChromeClient();
    private boolean searchFromHomePage;
    private boolean searchFromAddressBar;
    private String lastQueryUrl;
    private SearchAdapter mSearchAdapter;
    /**
     * Analytics label for where the current search came from. It is set by the suggestion click,
     * the editor action, searchTheWeb, an intent extra or page-start logic, and updateUrl clears
     * it after a search is tracked so the next page start can work it out again.
     */
    private String location = null;
    /**
     * Only ever set from the "source" intent extra, and passed unchanged to Utils.trackSearch.
     */
    private String source;
    /**
     * URLs already reported as searches, so a result page that finishes loading again within this
     * activity is not tracked twice.
     */
    HashSet<String> trackingSet = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the onCreate time for startup tracing under this class's name; onStart and
        // onResume do the same for their own callbacks.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.browser.BrowserActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mToolbar = findViewById(R.id.browser_toolbar);

        urlBar = (AutoCompleteTextView) findViewById(R.id.et_browser_url);
        urlBar.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A threshold of 1 makes the suggestion drop-down appear after a single typed character,
        // and the drop-down is anchored to the qsb_fl view rather than the bar itself.
        urlBar.setThreshold(1);
        urlBar.setDropDownAnchor(R.id.qsb_fl);
        urlBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    final long id) {
                // Only HistoryItem entries are acted on; any other adapter item type is ignored.
                Object object = mSearchAdapter.getItem(position);
                if (object instanceof HistoryItem) {
                    location = "urlbar_suggestion";
                    HistoryItem item = (HistoryItem) object;
                    try {
                        String url = item.getUrl();

                        // A URL starting with "Search for" marks a query suggestion rather than a
                        // page, so its title is sent to the portal search with event and type
                        // parameters instead of being loaded directly.
                        if (url.startsWith("Search for")) {
                            String query = item.getTitle();
                            url = "http://search.portal.example/search?q=" + URLEncoder.encode(query) + Utils.getEventParams(BrowserActivity.this, true) + "&type=" + Utils.getTypeParam(BrowserActivity.this, "urlbar_suggestion");
                            Utils.trackSearch(query, "urlbar_suggestion", location);
                        }

                        // Hiding the soft keyboard after loading leaves the page visible; a
                        // NullPointerException anywhere in this block is only logged and nothing
                        // loads.
                        mWebView.loadUrl(url);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                    } catch (NullPointerException e) {

                        Log.e("Suggestion Error: ", "NullPointerException on item click");
                    }
                }

            }
        });
        // With select-all on focus, the first keystroke replaces the whole shown address.
        urlBar.setSelectAllOnFocus(true);

        mSearchAdapter = new SearchAdapter(this, urlBar);
        // The adapter is told to leave out apps and ADP suggestions, so only history and search
        // entries feed the drop-down.
        mSearchAdapter.setShowApps(false);
        mSearchAdapter.setShowADPSuggestions(false);
        urlBar.setAdapter(mSearchAdapter);

        // One SearchClass instance serves as the outer object for all four listeners, which reach
        // the activity's fields through it.
        SearchClass search = new SearchClass();
        urlBar.setOnKeyListener(search.new KeyListener());
        urlBar.setOnFocusChangeListener(search.new FocusChangeListener());
        urlBar.setOnEditorActionListener(search.new EditorActionListener());
        urlBar.setOnTouchListener(search.new TouchListener());
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Turns off the drawing caches and clears the view and root backgrounds, so the WebView
        // draws straight onto its white background.
        mWebView.setDrawingCacheBackgroundColor(0x00000000);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setFocusable(true);
        mWebView.setAnimationCacheEnabled(false);
        mWebView.setDrawingCacheEnabled(false);
        mWebView.setWillNotCacheDrawing(true);
        mWebView.setAlwaysDrawnWithCacheEnabled(false);
        mWebView.setBackgroundColor(getResources().getColor(android.R.color.white));
        // setBackground exists only above API 15; older devices take the deprecated
        // setBackgroundDrawable path and guard against a null root view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mWebView.setBackground(null);
            mWebView.getRootView().setBackground(null);
        } else {
            if (mWebView.getRootView() != null) {
                mWebView.getRootView().setBackgroundDrawable(null);
            }
        }

        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setSaveEnabled(true);

        mWebView.setWebChromeClient(new LauncherWebChromeClient());
        mWebView.setWebViewClient(new LauncherWebViewClient());

        // mSettings must be assigned before initializePreferences runs, since that method
        // dereferences it directly.
        mSettings = mWebView.getSettings();
        initializeSettings(mWebView.getSettings(), this);
        // Runs after initializeSettings, so the mobile user agent and JavaScript options are
        // applied last.
        initializePreferences();

        mToolbar.inflateMenu(R.menu.browser);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Handled last so that any URL in the launching intent loads into a fully configured
        // WebView.
        Intent intent = getIntent();
        if (intent != null) {
            handleNewIntent(intent);
        }
    }


    /**
     * Forces the mobile user agent and lets scripts run and open windows without a user gesture;
     * synchronized, but it only writes to the shared mSettings.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public synchronized void initializePreferences() {

        // Constants.MOBILE_USER_AGENT replaces the WebView default, and handleNewIntent sets it
        // again on each incoming intent.
        mSettings.setUserAgentString(Constants.MOBILE_USER_AGENT);
        mSettings.setJavaScriptEnabled(true);
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Cached by onCreate from the WebView and used only by initializePreferences.
     */
    private WebSettings mSettings;

    /**
     * initialize the preference settings of the web view
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initializeSettings(WebSettings settings, Context context) {

        // Cookie acceptance goes through the process-wide CookieManager, while third-party cookies
        // are enabled only for this WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        // MIXED_CONTENT_NEVER_ALLOW blocks HTTP subresources on HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // DOM storage, the app cache and the database API together let sites keep data between
        // visits.
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // File and content URLs may be loaded, but scripts on file pages are denied access to
        // other files and to other origins.
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        settings.setDefaultTextEncodingName("utf-8");

        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);


        // Cache and geolocation data live in app-private directories named appcache and
        // geolocation, which getDir creates if they are missing.
        settings.setAppCachePath(context.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());

    }

    /**
     * A new intent delivered to an existing instance goes through the same handling as the launch
     * intent, so its URL replaces the current page.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Held weakly so this reference does not keep a finished action mode alive.
     */
    private WeakReference<ActionMode> actionModeRef;

    @Override
    protected void onPause() {
        // Finishes any text-selection action mode still open when the activity pauses; isEnqueued
        // and the get() check skip a reference the garbage collector has cleared.
        if (actionModeRef != null && !actionModeRef.isEnqueued() && actionModeRef.get() != null) {
            actionModeRef.get().finish();
        }
        super.onPause();
    }

    /**
     * Does nothing when the intent carries no data URI, which leaves the current page as it is.
     */
    void handleNewIntent(Intent intent){
        Uri url = intent.getData();
        if (url != null) {
            if (url.toString().startsWith("intent://")) {
                try {
                    Intent appIntent = Intent.parseUri(url.toString(),
                            Intent.URI_INTENT_SCHEME);
                    // Adding the browsable category and clearing the explicit component and
                    // selector means only activities that accept browsable intents can be matched.
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    appIntent.setSelector(null);
                    startActivity(appIntent);
                    finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both extras overwrite their fields only when present, so a later intent without them
            // keeps the earlier labels.
            String locationExtra = intent.getStringExtra("location");
            if (locationExtra != null)
                location = locationExtra;

            String sourceExtra = intent.getStringExtra("source");
            if (sourceExtra != null)
                source = sourceExtra;

            mWebView.loadUrl(url.toString());
            // Swaps in the field-held client instances, which replace the ones onCreate installed.
            mWebView.setWebChromeClient(mWebViewChromeClient);
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.getSettings().setUserAgentString(Constants.MOBILE_USER_AGENT);
        }
    }

    /**
     * Every action mode started for this window, such as text selection, is remembered so that
     * onPause can close it.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        final ActionMode actionMode = super.startActionMode(callback, type);
        actionModeRef = new WeakReference<>(actionMode);
        return actionMode;
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only once there is no
        // earlier page; the toolbar back arrow also routes here.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.browser_share:
                // Shares the page as "title - url" plain text through the system chooser.
                ShareCompat.IntentBuilder.from(this)
                        .setText(mWebView.getTitle() + " - " + mWebView.getUrl())
                        .startChooser();
                break;
        }
        // Returns false even after handling the share item.
        return false;
    }

    /**
     * Computes perceived brightness with the 0.3, 0.59 and 0.11 channel weights and treats
     * anything below grey 0x72 (114) as dark. Example: 0xFF336699 gives 15 + 60 + 16 = 91, so it
     * is dark.
     */
    public static boolean isColorTooDark(int color) {
        int r = (int) (0.3f * ((color >> 16) & 0xFF));
        r = r & 0xFF;
        int g = (int) (0.59 * ((color >> 8) & 0xFF));
        g = g & 0xFF;
        int b = (int) (0.11 * (color & 0xFF));
        b = b & 0xFF;
        int sum = r + g + b;
        sum = sum & 0xFF;
        // Copying the 0 to 254 sum into all three channel bytes turns it into a grey colour, so
        // the comparison below equals sum < 0x72.
        sum = (sum << 8) + sum + (sum << 16);
        return sum < 0x727272;
    }

    /**
     * Blends each RGB channel as color1 * amount + color2 * (1 - amount), truncating toward zero
     * and ignoring both alpha bytes. Example: with amount 0.25, red channels 200 and 40 give 50 +
     * 30 = 80.
     */
    public static int mixTwoColors(int color1, int color2, float amount) {
        final byte RED_CHANNEL = 16;
        final byte GREEN_CHANNEL = 8;
        final byte BLUE_CHANNEL = 0;

        final float inverseAmount = 1.0f - amount;

        int r = ((int)(((float) (color1 >> RED_CHANNEL & 0xff )*amount) +
                ((float) (color2 >> RED_CHANNEL & 0xff )*inverseAmount)));
        r = r & 0xFF;
        int g = ((int)(((float) (color1 >> GREEN_CHANNEL & 0xff )*amount) +
                ((float) (color2 >> GREEN_CHANNEL & 0xff )*inverseAmount)));
        g = g & 0xFF;
        int b = ((int)(((float) (color1 & 0xff )*amount) +
                ((float) (color2 & 0xff )*inverseAmount)));
        b = b & 0xFF;

        // result is always fully opaque
        return 0xff000000 | r << RED_CHANNEL | g << GREEN_CHANNEL | b << BLUE_CHANNEL;
    }

    /**
     * Palette analyses the favicon asynchronously and delivers the result to the listener, which
     * then animates the toolbar colour.
     */
    private void changeToolbarBackground(Bitmap favicon) {
        Palette.from(favicon).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // The vibrant swatch falls back to the primary colour when none is found, and
                // alpha is forced to opaque.
                int colorFrom = 0xff000000
                        | palette.getVibrantColor(getResources().getColor(R.color.primary));
                int colorTo = colorFrom;
                // A swatch that is too dark is lightened by mixing 25% of the primary colour with
                // 75% of the swatch.
                if (isColorTooDark(colorFrom)) {
                    colorTo = mixTwoColors(getResources().getColor(R.color.primary),
                            colorFrom, 0.25f);
                }

                // Animates from getDrawingCacheBackgroundColor, not from the toolbar's current
                // background, to the target colour, interpolated in ARGB.
                ValueAnimator anim = ValueAnimator
                        .ofObject(new ArgbEvaluator(), mToolbar.getDrawingCacheBackgroundColor(), colorTo);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (Integer) animation.getAnimatedValue();
                        mToolbar.setBackgroundColor(color);
                    }

                });
                anim.setDuration(300);
                anim.start();

            }
        });
    }

    void searchTheWeb(String query) {
        // Only an exactly empty string returns early; whitespace-only text is trimmed later and
        // goes on to the search branch.
        if (query.equals("")) {
            return;
        }
        // The user's search-engine prefix is read from preferences; null falls back to the portal
        // search below.
        String SEARCH = PreferenceManager.getInstance(this.getApplication()).getSearchEngine();

        query = query.trim();
        // Stops any page still loading before the new one is requested.
        mWebView.stopLoading();

        boolean isUrl;

        if (query.startsWith("www.")) {
            query = "http://" + query;
        } else if (query.startsWith("ftp.")) {
            query = "ftp://" + query;
        }
        boolean ipAddress = TextUtils.isDigitsOnly(query.replace(".", "")) && (query.replace(".", "").length() >= 4) && query.contains(".");
        boolean containsPeriod = query.contains(".");
        boolean isAboutPage = query.contains("about:");
        boolean validURL = (query.startsWith("ftp://") || query.startsWith("http://") || query.startsWith("file://") || query.startsWith("https://") || ipAddress);

        // Despite its name, isUrl true selects the search branch: text with a space, or without a
        // period, is a search unless it contains about:.
        if ((!query.contains(" ") && containsPeriod) || isAboutPage) {
            isUrl = false;
        } else {
            isUrl = true;
        }

        if (ipAddress && (!query.startsWith("http://") || !query.startsWith("https://"))) {
            query = "http://" + query;
        }

        if (isUrl) {
            location = "url_bar";
            try {
                // The query is URL-encoded only when it becomes a search term; addresses load
                // unencoded.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "";
            Log.d("debug", "sending info to tune");
            // A null preference, the built-in default engine string or the portal prefix all
            // produce the portal URL with event and type parameters; any other prefix simply has
            // the encoded query appended.
            if (SEARCH != null && !SEARCH.equals("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=")) {
                if ("http://search.portal.example/search?q=".equals(SEARCH)) {
                    url = "http://search.portal.example/search?q=" + query + Utils.getEventParams(this, true) + "&type=" + Utils.getTypeParam(this, "url_bar");
                } else {
                    url = SEARCH + query;
                }
            } else {
                url = "http://search.portal.example/search?q=" + query + Utils.getEventParams(this, true) + "&type=" + Utils.getTypeParam(this, "url_bar");
            }
            Log.d("fastpage", url);
            mWebView.loadUrl(url);
        } else if (!validURL) {
            mWebView.loadUrl("http://" + query);

        } else {
            mWebView.loadUrl(query);
        }

        // A Firebase SEARCH event is logged for every non-empty input, carrying the encoded query
        // for searches or the final address otherwise.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "address_bar_search");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
        Log.d("fastpage", "Search Tracked");


    }

    /**
     * Reflects the WebView's current URL in the address bar and, on page finish, detects and
     * reports search-result pages. It returns at once while the bar has focus, so the user's
     * typing is never overwritten.
     */
    public void updateUrl(String url, final boolean shortUrl, String fromWhere) {
        if (url == null || urlBar == null || urlBar.hasFocus()) {
            return;
        }
        Log.d("updateUrl", url);
        if (url.startsWith("file://")) {
            url = "";
        }

        // The first operand compares two literals and is always false, so the branch depends only
        // on whether the URL starts with the portal home address; the home page itself clears the
        // bar.
        if ("http://www.portal.example/".contains("google.com") || !url.startsWith("http://www.portal.example/")) {

            if ("OnPageStarted".equals(fromWhere)) {
                // At page start, an empty bar or one showing the portal home means the search came
                // from the home page; an existing location label takes precedence over this guess.
                searchFromHomePage = urlBar.getText().toString().isEmpty() || urlBar.getText().toString().contains("http://www.portal.example/");
                location = (location != null) ? location : searchFromHomePage ? "homepage" : "serp";
            }

            // A search page is reported only when finished loading, when it matches a known
            // search-engine pattern, and when the same URL has not been tracked already.
            if ((url.contains("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=") || url.contains("search.yahoo") || "http://search.portal.example/search?q=".contains("google.com") && url.contains("google.com")) && "OnPageFinished".equals(fromWhere) && !trackingSet.contains(url)) {
                String searchString = "";
                try {
                    // The term is the text after the last "q=" up to the next "&". Example:
                    // "...&q=red+shoes&p=2" yields "red+shoes", still URL-encoded.
                    if (url.lastIndexOf("q=") >= 0) {
                        searchString = url.substring(url.lastIndexOf("q=") + 2);
                        if (searchString.contains("&")) {
                            int indexOfAnd = searchString.indexOf("&");
                            searchString = searchString.substring(0, indexOfAnd);
                        }
                        Log.d("search from our page", searchString);
                        Log.d("search url", url);

                        // Recorded before tracking, so each distinct URL is reported once per
                        // activity instance.
                        trackingSet.add(url); // add the url for tracking

                        Log.d("search type", location);
                        Utils.trackSearch(searchString, location, source);

                        Log.d("debug", "UPDATING FROM: " + fromWhere + "to the try statement");
                        searchFromHomePage = false;
                        // Clearing location lets the next OnPageStarted choose homepage or serp
                        // afresh.
                        location = null;
                    } else {

                        // A search-engine URL without a "q=" parameter is treated as being back on
                        // the home page and is not tracked.
                        searchFromHomePage = true;
                    }
                    searchFromAddressBar = false;
                } catch (Exception e) {
                    // Any exception during extraction blanks the bar.
                    urlBar.setText("");
                }
                // Search-result pages do not change the bar text; only their URL is remembered
                // here.
                lastQueryUrl = url;
            } else {

                if (shortUrl && !url.startsWith("file://")) {
                    url = Utils.getDomainName(url.replaceFirst("http://", ""));
                    urlBar.setText(url);
                    Log.d("debug", "UPDATING FROM: " + fromWhere + "to the case statement");
                } else {
                    String displayUrl = "";

                    if (url.startsWith("file://")) {
                        url = "";
                    }

                    displayUrl = url;

                    urlBar.setText(displayUrl);
                }
            }
        } else {
            urlBar.setText("");
        }
    }

    @Override
    protected void onResume() {
        // Records the onResume time for startup tracing before the superclass call.
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.browser.BrowserActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.browser.BrowserActivity");
        super.onStart();
    }

    /**
     * Feeds page start and finish events into updateUrl; URL loading is left to the default
     * WebViewClient behaviour.
     */
    class LauncherWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Updates are skipped while the WebView is not shown, so a hidden browser does not
            // change the bar or report searches.
            if (mWebView != null && mWebView.isShown()) {
                updateUrl(url, false, "OnPageStarted");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // postInvalidate asks for a redraw from the view's thread once the finished page is
            // reflected in the bar.
            if (view.isShown()) {
                updateUrl(url, true, "OnPageFinished");
                view.postInvalidate();
            }
        }
    }

    /**
     * Mirrors page metadata into the toolbar: the title and URL as text, and the favicon as
     * background colour.
     */
    class LauncherWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mToolbar.setTitle(title);
            mToolbar.setSubtitle(view.getUrl());
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // Each received favicon starts a new Palette analysis and colour animation.
            changeToolbarBackground(icon);
        }
    }

    /**
     * Groups the address-bar listeners that onCreate attaches; the inner classes are created
     * through one instance of this class.
     */
    private class SearchClass {

        public class TouchListener implements View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the touch reach the bar's own handling.
                return false;
            }
        }


        public class FocusChangeListener implements View.OnFocusChangeListener {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus asks updateUrl to refresh the bar and hides the keyboard below;
                // gaining focus shows the current address for editing and selects it all.
                if (!hasFocus && mWebView != null) {
                    updateUrl("", true, "onFocusChange");
                } else if (hasFocus) {
                    String url = mWebView.getUrl();
                    // A missing URL, a file page or a URL containing "astrobrowser" shows an empty
                    // bar, so the user starts typing from nothing.
                    if (url == null || url.startsWith("file://")) {
                        urlBar.setText("");
                    } else {
                        if (url.contains("astrobrowser")) {
                            urlBar.setText("");
                        } else {
                            updateUrl(url, true, "onFocusChange");
                        }
                    }
                    ((AutoCompleteTextView) v).selectAll();
                }
                Animation anim = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                anim.setDuration(300);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 100);
                // The keyboard is hidden only on focus loss; gaining focus leaves it to the
                // system.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                }
            }
        }

        public class EditorActionListener implements TextView.OnEditorActionListener {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME GO, DONE, SEARCH, SEND and NEXT, as well as a hardware Enter event, all
                // submit the bar's text.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
                    // Marks the search as typed in the bar before searchTheWeb reads location.
                    location = "url_bar";

                    searchTheWeb(urlBar.getText().toString());
                    // Moving focus to the WebView takes it from the bar, so later page events can
                    // update the bar again.
                    if (mWebView != null) {
                        mWebView.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        }

        public class KeyListener implements View.OnKeyListener {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        // the search runs once, on key down; the key up is consumed as well
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return true;
                        }
                        // hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);

                        searchTheWeb(urlBar.getText().toString());
                        // The bar shows "Search" after submitting; focus then moves to the
                        // WebView, so page events can replace that text with the loaded address.
                        urlBar.setText("Search");
                        if (mWebView != null) {
                            mWebView.requestFocus();
                        }
                        handled = true;
                        break;
                }
                return handled;
            }

        }

    }


}
