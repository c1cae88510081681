/*
 * Configures a JavaScript-enabled WebView for social sites and records, for each site, whether the
 * visitor appears logged in. Every constructor calls init. init installs the two nested clients,
 * applies the settings and turns on first- and third-party cookies. As pages load, the view client
 * sends start and finish events to an optional OnPageFinishedLoading listener. After each finished
 * page it flushes cookies and runs doCookieCheck, which compares whether a cookie exists with a
 * boolean kept in default shared preferences under the service name. The chrome client passes each
 * received favicon to an optional OnFaviconLoadedListener.
 */
package com.veldaren.rocketl.customcontent.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldaren.rocketl.constant.Constants;
import com.veldaren.rocketl.util.Utils;

public class SocialWebView extends WebView {
    /**
     * Optional; each callback checks it for null, so leaving it unset only skips the notification.
     */
    OnPageFinishedLoading onPageFinishedLoading;
    String source;
    private CookieManager cookieManager;
    private WebSettings mSettings;
    OnFaviconLoadedListener faviconLoadedListener;

    public SocialWebView(Context context) {
        super(context);
        init( context );
    }

    public SocialWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }

    public SocialWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init( context );
    }

    public SocialWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super( context, attrs, defStyleAttr, defStyleRes );
        init( context );
    }

    /**
     * Each constructor calls this after the WebView superclass is built. mSettings must be
     * assigned before initializePreferences, because that method reads the field instead of
     * calling getSettings; in the other order it would throw a NullPointerException. cookieManager
     * is assigned last, and loadUrl and hasCookie need it set.
     */
    void init(Context context) {
        getSettings().setJavaScriptEnabled( true );

        this.setFocusableInTouchMode( true );
        this.setFocusable( true );
        this.setAnimationCacheEnabled( false );
        this.setDrawingCacheEnabled( false );
        this.setWillNotCacheDrawing( true );
        this.setAlwaysDrawnWithCacheEnabled( false );
        this.setBackgroundColor( getResources().getColor( android.R.color.white ) );
        this.setScrollbarFadingEnabled( true );
        this.setSaveEnabled( true );

        // Both clients are inner classes, so they read this view's listener fields and call its
        // flushCookies and doCookieCheck directly.
        setWebChromeClient( new LauncherWebChromeClient() );
        setWebViewClient( new LauncherWebViewClient() );

        mSettings = getSettings();

        initializeSettings( getSettings(), getContext() );
        initializePreferences();

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie( true );
        // Third-party cookie acceptance is set per WebView, so it takes this instance. The plain
        // accept flag on CookieManager applies to the whole process.
        cookieManager.setAcceptThirdPartyCookies( this, true );
    }

    public void setOnPageFinishedLoading(OnPageFinishedLoading onPageFinishedLoading) {
        this.onPageFinishedLoading = onPageFinishedLoading;
    }

    public void setFaviconLoadedListener(OnFaviconLoadedListener faviconLoadedListener) {
        this.faviconLoadedListener = faviconLoadedListener;
    }

    /**
     * Replaces the user agent with the mobile constant and lets scripts open windows without a
     * user gesture. It synchronizes on the view and needs mSettings to be set already.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public synchronized void initializePreferences() {
        mSettings.setUserAgentString( Constants.MOBILE_USER_AGENT );
        mSettings.setJavaScriptEnabled( true );
        mSettings.setJavaScriptCanOpenWindowsAutomatically( true );
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initializeSettings(WebSettings settings, Context context) {
        settings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        settings.setDomStorageEnabled( true );

        settings.setAppCacheEnabled( true );
        settings.setCacheMode( WebSettings.LOAD_DEFAULT );
        settings.setDatabaseEnabled( true );

        settings.setSupportZoom( true );
        settings.setBuiltInZoomControls( true );
        settings.setDisplayZoomControls( false );
        settings.setAllowContentAccess( true );
        settings.setAllowFileAccess( true );
        settings.setDefaultTextEncodingName( "utf-8" );
        settings.setAllowFileAccessFromFileURLs( false );
        settings.setAllowUniversalAccessFromFileURLs( false );

        // getDir creates the directory if it does not exist.
        settings.setAppCachePath( context.getDir( "appcache", Context.MODE_PRIVATE ).getPath() );
        settings.setGeolocationDatabasePath( context.getDir( "geolocation", Context.MODE_PRIVATE ).getPath() );
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void loadUrl(String url) {
        // Only whether a cookie exists is logged, never its value
        Log.d( "fastpage", "Cookie for " + url + ": " + (cookieManager.getCookie( url ) != null) );
        // Needs init to have run, because cookieManager is dereferenced before the page load
        // starts.
        super.loadUrl( url );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * flush writes the in-memory cookie store to persistent storage, so cookies set during the
     * page load outlast the process.
     */
    private void flushCookies() {
        Log.d( "fastpage", "Cookie Flush" );
        cookieManager.flush();
    }

    class LauncherWebViewClient extends WebViewClient {

        /**
         * A market: link becomes an ACTION_VIEW intent for the package given in setPackage, and
         * the WebView stays on its current page. If starting the activity fails, the error is only
         * printed, and true is still returned so the WebView never tries to load that scheme
         * itself. Any other URL goes to the default handler, which returns false, so the WebView
         * loads it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result;

            String url = request.getUrl().toString();
            if (url.startsWith( "market://" )) {
                try {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri
                            .parse( url ) );
                    intent.setPackage( "com.android.vending" );
                    getContext().startActivity( intent );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = true;
            } else {
                CookieManager.getInstance().getCookie( url );
                result = super.shouldOverrideUrlLoading( view, request );
            }
            return result;
        }

        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted( webView, url, favicon );
            if (onPageFinishedLoading != null) {
                onPageFinishedLoading.onPageStartedLoading();
            }
        }

        /**
         * For each finished page the order is: persist cookies, update the stored login flag, then
         * tell the listener with the finished URL.
         */
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished( webView, url );
            flushCookies();

            doCookieCheck( url );

            if (onPageFinishedLoading != null) {
                onPageFinishedLoading.onPageFinishedLoading( url );
            }
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError( view, request, error );
            // error is checked for null; a null error is logged as an empty string.
            Log.e( "Error", error != null ? error.toString() : "" );
        }

    }

    class LauncherWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle( view, title );
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // The icon goes straight to the listener, if one is set.
            super.onReceivedIcon( view, icon );
            if (faviconLoadedListener != null) {
                faviconLoadedListener.onFaviconLoaded( icon );
            }
        }
    }

    /**
     * Matches a substring anywhere in the URL; the first match wins, in the order facebook,
     * twitter, instagram; pages of other sites are passed over. Any cookie for the URL counts as
     * logged in. The flag is written only when it changes, so the tracking event fires once per
     * switch to logged in, not on every page load.
     */
    void doCookieCheck(String url) {
        boolean hasCookie = hasCookie( url );
        String service = null;
        if (url.contains( "facebook.com" )) {
            service = "facebook";
        } else if (url.contains( "twitter.com" )) {
            service = "twitter";
        } else if (url.contains( "instagram.com" )) {
            service = "instagram";
        }
        if (service == null) {
            return;
        }
        boolean localLoginState = isLogged( service );
        // Example: the stored flag for "twitter" is false, and a twitter.com page now has a
        // cookie. The flag becomes true and "social_twitter_logged_in" is tracked. Later loads
        // that still have a cookie change nothing. If the cookie disappears, the flag goes back to
        // false and no event is sent.
        if (hasCookie != localLoginState) {
            setIsLogged( service, hasCookie );
            if (hasCookie) {
                Utils.trackEvent( "social_" + service + "_logged_in", getContext() );
            }
        }
    }


    boolean hasCookie(String url) {

        // getCookie returns null when no cookie exists for the URL. Any non-null string counts,
        // whatever cookie it holds.
        return cookieManager.getCookie( url ) != null;

    }

    boolean isLogged(String service) {
        // The service name itself is the key in the app-wide default preferences, so it shares
        // that namespace with every other key there. The default of false means a site never
        // checked reads as logged out.
        return PreferenceManager.getDefaultSharedPreferences( getContext() ).getBoolean( service, false );
    }

    void setIsLogged(String service, boolean isLogged) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following isLogged already sees the new value.
        PreferenceManager.getDefaultSharedPreferences( getContext() ).edit().putBoolean( service, isLogged ).apply();
    }


    /**
     * onPageStartedLoading fires from onPageStarted. onPageFinishedLoading fires from
     * onPageFinished, after the cookie check, with the finished URL.
     */
    public interface OnPageFinishedLoading {
        public void onPageFinishedLoading(String url);

        public void onPageStartedLoading();
    }


    public interface OnFaviconLoadedListener {
        public void onFaviconLoaded(Bitmap bitmap);
    }

}
