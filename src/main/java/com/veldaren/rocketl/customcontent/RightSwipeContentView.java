/*
 * Base for a full-page view that sits beside the launcher's home screen. Subclasses give a type
 * string and screen id, and can handle back presses, navigation-bar hiding and activity results.
 * The base disables the host's notification panel while the page is shown and enables it again
 * when the page is hidden. It also detects software navigation keys once and caches the answer for
 * every instance.
 */
package com.veldaren.rocketl.customcontent;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldaren.rocketl.MainLauncher;

public abstract class RightSwipeContentView extends FrameLayout {

    public RightSwipeContentView(Context context) {
        super(context);
    }

    @Override
    public abstract void invalidate();

    public abstract String getType();

    public abstract long getCustomScreenId();

    /**
     * Static, so the first context to run the check decides the answer for every page until the
     * process ends.
     */
    private static boolean cached = false;
    private static boolean hasSoftwareKeys;

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Compares the full display size with the size apps can use; any extra rows or columns are
     * taken to be a software key bar. For example, a 1920-pixel real height against a 1794-pixel
     * usable height gives true. Without a WindowManager it returns true and caches nothing, so the
     * check runs again on the next call.
     */
    public boolean hasSoftwareKeys(Context ctx) {
        if(!cached) {
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                return true;
            }

            Display d = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys = (realWidth > displayWidth) || (realHeight > displayHeight);
            cached = true;
        }
        return hasSoftwareKeys;
    }

    public boolean shouldHideNavBar() {
        return false;
    }

    /**
     * Assumes the view's context is the launcher activity. Pulling down the notification panel
     * stays disabled until onContentHidden runs.
     */
    public boolean onContentShown(boolean firstTime) {
        MainLauncher mainLauncher = (MainLauncher) getContext();
        if (mainLauncher != null) {
            mainLauncher.enableNotifPanel(false);
        }
        return true;
    }

    public boolean onContentHidden() {
        MainLauncher mainLauncher = (MainLauncher) getContext();
        if (mainLauncher != null) {
            mainLauncher.enableNotifPanel(true);
        }
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
