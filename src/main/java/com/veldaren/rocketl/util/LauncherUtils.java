/*
 * Static helpers for launcher items and package names. They recognise a fixed list of browser
 * packages and give their display names, pull the package out of an item's intent, label where an
 * item was clicked, and spot placeholder home-screen icons.
 */
package com.veldaren.rocketl.util;

import android.content.ComponentName;
import android.text.TextUtils;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.ItemInfo;
import com.veldaren.rocketl.ShortcutInfo;

public class LauncherUtils {

    /**
     * The validity check comes first, so null or an empty string returns false before any
     * comparison.
     */
    public static boolean isPackageABrowser(String pkg){
        return isValidPackage(pkg) &&
                ("com.android.chrome".equals(pkg)
                || "org.mozilla.firefox".equals(pkg)
                || "com.opera.browser".equals(pkg)
                || "com.veldaren.fastpagebrowser".equals(pkg)
                || "com.mobilestudios.cosmob".equals(pkg)
                || "com.veldaren.cometbrowser".equals(pkg));
    }

    /**
     * Any name not listed is returned unchanged. Null throws NullPointerException, because
     * switching on a String dereferences it. The two last cases map packages that
     * isPackageABrowser does not accept.
     */
    public static String getBrowserName(String pkg) {
        switch (pkg) {
            case "com.android.chrome":
                pkg = "Chrome";
                break;
            case "org.mozilla.firefox":
                pkg = "Firefox";
                break;
            case "com.opera.browser":
                pkg = "Opera";
                break;
            case "com.veldaren.fastpagebrowser":
                pkg = "FastPageBrowser";
                break;
            case "com.mobilestudios.cosmob":
                pkg = "CosmoBrowser";
                break;
            case "com.veldaren.cometbrowser":
                pkg = "CometBrowser";
                break;
            case "com.veldaren.rocketl":
                pkg = "RocketLauncher";
                break;
            case "com.impactdemand.emailhome":
                pkg = "MyEmailHome";
                break;
        }
        return pkg;
    }

    /**
     * Prefers the intent's explicit package and falls back to its component's package. When
     * neither is set it returns "", so the result is never null as long as the item has an intent.
     */
    public static String getPackageName(ItemInfo itemInfo) {
        String packageName = itemInfo.getIntent().getPackage();

        if (packageName == null) {
            ComponentName name = itemInfo.getIntent().getComponent();
            packageName = name == null ? "" : name.getPackageName();
        }

        return packageName;
    }

    /**
     * Any other ItemInfo type, or null, gives "unknown", because instanceof is false for null.
     */
    public static String getClickSource(ItemInfo itemInfo) {
        String source = "unknown";
        if (itemInfo instanceof ShortcutInfo) {
            source = "homepage";
        } else if (itemInfo instanceof AppInfo) {
            source = "app_drawer";
        }
        return source;
    }

    public static boolean isValidPackage(String pkg){
        return pkg != null && !TextUtils.isEmpty(pkg) ;
    }


    public  static  boolean isDummyHomescreenIcon(ComponentName componentName){
        // The match is case-sensitive anywhere in the class name: "a.b.DummyIcon" matches, but
        // "a.b.dummy" does not. A null component gives false.
        return componentName != null &&  componentName.getClassName().contains("Dummy");
    }

    public static boolean isEmailLauncher() {
        return "com.myhomescreen.email".equals("com.xdev.messenger.plus");
    }
}
