package com.veldaren.rocketl.themes;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.themes.packs.IconPackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Applies icon packs to the launcher's apps. The choice is kept in preferences: one pack for all
 * apps ("pref_icon_pack") and per-app choices ("pref_icon_pack_" + package, "" for the app's own
 * icon). Each change sets AppInfo.iconBitmap in LauncherApp.appInfoList and tells the launcher.
 */
public class ThemeLauncherManager {

    private static final String PREF_ICON_PACK = "pref_icon_pack";

    private static ThemeLauncherManager instance;

    private OnIconsChangedListener onIconsChangedListener;
    private HashMap<String, IconPackManager.IconPack> iconPacks;

    /**
     * The launcher rebinds its apps when told the icons changed.
     */
    public interface OnIconsChangedListener {
        void onIconsChanged(ArrayList<AppInfo> apps);
    }

    public static ThemeLauncherManager getInstance() {
        if (instance == null) {
            instance = new ThemeLauncherManager();
        }
        return instance;
    }

    public void setOnIconsChangedListener(OnIconsChangedListener onIconsChangedListener) {
        this.onIconsChangedListener = onIconsChangedListener;
    }

    /**
     * Applies the installed pack of that package to all apps; returns it, or null when no such
     * pack is installed.
     */
    public IconPackManager.IconPack applyIconPackIfFound(Context context, String packageName) {
        IconPackManager.IconPack pack = new IconPackManager(context).getAvailableIconPacks(true).get(packageName);
        if (pack != null) {
            applyIconPack(pack);
        }
        return pack;
    }

    /**
     * A pack for every app (null: the apps' own icons); earlier per-app choices are dropped.
     */
    public void applyIconPack(IconPackManager.IconPack pack) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PREF_ICON_PACK + "_")) {
                editor.remove(key);
            }
        }
        editor.putString(PREF_ICON_PACK, pack == null ? "" : pack.packageName).apply();
        iconsChanged();
    }

    /**
     * A pack for one app only (null: that app's own icon).
     */
    public void applyIconPack(IconPackManager.IconPack pack, String targetPackage) {
        getPrefs().edit().putString(PREF_ICON_PACK + "_" + targetPackage, pack == null ? "" : pack.packageName).apply();
        iconsChanged();
    }

    private void iconsChanged() {
        iconPacks = null;
        ArrayList<AppInfo> apps = ((LauncherApp) LauncherApp.application).appInfoList;
        updateIcons(LauncherApp.application, apps);
        if (onIconsChangedListener != null) {
            onIconsChangedListener.onIconsChanged(apps);
        }
    }

    /**
     * Gives each app the icon of the pack chosen for it, or its own icon. The launcher calls this
     * for the apps it loads, so the choice holds after a restart.
     */
    public void updateIcons(Context context, List<AppInfo> apps) {
        SharedPreferences prefs = getPrefs();
        PackageManager pm = context.getPackageManager();
        for (AppInfo app : apps) {
            ComponentName component = app.intent == null ? null : app.intent.getComponent();
            if (component == null) {
                continue;
            }
            String appPackage = component.getPackageName();
            String packPackage = prefs.getString(PREF_ICON_PACK + "_" + appPackage, prefs.getString(PREF_ICON_PACK, ""));
            Drawable icon = null;
            IconPackManager.IconPack pack = getIconPack(context, packPackage);
            if (pack != null) {
                icon = pack.getDrawableIconForPackage(appPackage, null);
            }
            try {
                if (icon == null) {
                    icon = pm.getActivityIcon(component);
                }
                app.iconBitmap = toBitmap(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private IconPackManager.IconPack getIconPack(Context context, String packPackage) {
        if (packPackage.isEmpty()) {
            return null;
        }
        if (iconPacks == null) {
            iconPacks = new IconPackManager(context).getAvailableIconPacks(true);
        }
        return iconPacks.get(packPackage);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
    }
}
