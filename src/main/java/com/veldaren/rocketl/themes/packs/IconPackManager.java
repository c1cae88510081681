package com.veldaren.rocketl.themes.packs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the installed icon packs: apps that answer one of the launcher theme intents icon packs
 * declare, and ship an appfilter XML mapping app components to drawables of their own.
 */
public class IconPackManager {

    private static final Intent[] THEME_INTENTS = {
            new Intent("org.adw.launcher.THEMES"),
            new Intent("com.novalauncher.THEME"),
            new Intent(Intent.ACTION_MAIN).addCategory("com.anddoes.launcher.THEME")
    };

    private final Context context;
    private HashMap<String, IconPack> iconPacks;

    public IconPackManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Packs keyed by package name. The list is kept after the first call unless forceReload asks
     * for a new look-up; the caller gets its own copy of the map.
     */
    public HashMap<String, IconPack> getAvailableIconPacks(boolean forceReload) {
        if (iconPacks == null || forceReload) {
            iconPacks = new HashMap<>();
            PackageManager pm = context.getPackageManager();
            for (Intent intent : THEME_INTENTS) {
                for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                    IconPack pack = new IconPack();
                    pack.packageName = info.activityInfo.packageName;
                    pack.name = info.activityInfo.applicationInfo.loadLabel(pm).toString();
                    iconPacks.put(pack.packageName, pack);
                }
            }
        }
        return new HashMap<>(iconPacks);
    }

    /**
     * One icon pack; its appfilter is read on first use.
     */
    public class IconPack {
        public String packageName;
        public String name;

        private Resources packResources;
        /** Drawable name per app package, the first appfilter entry of each package. */
        private Map<String, String> drawableNames;

        private void load() {
            if (drawableNames != null) {
                return;
            }
            drawableNames = new HashMap<>();
            try {
                packResources = context.getPackageManager().getResourcesForApplication(packageName);
                int id = packResources.getIdentifier("appfilter", "xml", packageName);
                if (id == 0) {
                    return;
                }
                XmlResourceParser parser = packResources.getXml(id);
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                        continue;
                    }
                    // component="ComponentInfo{com.app/com.app.MainActivity}"
                    String component = parser.getAttributeValue(null, "component");
                    String drawable = parser.getAttributeValue(null, "drawable");
                    int start = component == null ? -1 : component.indexOf('{');
                    int end = component == null ? -1 : component.indexOf('/');
                    if (drawable != null && start >= 0 && end > start && !drawableNames.containsKey(component.substring(start + 1, end))) {
                        drawableNames.put(component.substring(start + 1, end), drawable);
                    }
                }
                parser.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean containsIconForPackage(String appPackageName) {
            load();
            return drawableNames.containsKey(appPackageName);
        }

        /**
         * The pack's icon for the app, or defaultDrawable when the pack has none.
         */
        public Drawable getDrawableIconForPackage(String appPackageName, Drawable defaultDrawable) {
            load();
            String drawableName = drawableNames.get(appPackageName);
            if (drawableName != null) {
                int id = packResources.getIdentifier(drawableName, "drawable", packageName);
                if (id != 0) {
                    return packResources.getDrawable(id, null);
                }
            }
            return defaultDrawable;
        }
    }
}
