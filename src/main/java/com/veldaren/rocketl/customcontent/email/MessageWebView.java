/*
 * Sets up a WebView subclass for showing email message content: callers invoke configure after
 * construction to apply scrolling, zoom, caching, user agent and JavaScript settings, and
 * configure in turn asks the package manager about multitouch to decide whether on-screen zoom
 * buttons appear.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import com.veldaren.rocketl.constant.Constants;

public class MessageWebView extends RigidWebView {

    /**
     * The three constructors only forward to RigidWebView, so none of the settings apply until
     * configure runs.
     */
    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void configure() {
        // Scrollbar effects
        this.setVerticalScrollBarEnabled(true);
        this.setVerticalScrollbarOverlay(true);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setLongClickable(true);

        // Get the settings from the WebView
        WebSettings mWebSettings = getSettings();
        // Content is always fetched fresh rather than served from the WebView cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setUserAgentString(Constants.MOBILE_USER_AGENT);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        // Runs after built-in zoom is turned on, since the display zoom controls only matter when
        // built-in zoom controls are enabled.
        disableDisplayZoomControls();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void disableDisplayZoomControls() {
        boolean bHasMultiTouch;
        PackageManager mPackageManager = getContext().getPackageManager();

        // Check if the device has multitouch support; zoom controls are shown only without it
        bHasMultiTouch = mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) || mPackageManager.hasSystemFeature(
                PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);

        // For example, a phone reporting FEATURE_TOUCHSCREEN_MULTITOUCH gets false here, leaving
        // pinch zoom without the on-screen buttons.
        getSettings().setDisplayZoomControls(!bHasMultiTouch);
    }
}
