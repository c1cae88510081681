package com.veldaren.rocketl;

import android.graphics.Bitmap;

/**
 * An app of the launcher's app list: its title, launch intent and icon. Sponsored apps are ads
 * whose intent opens a click URL.
 */
public class AppInfo extends ItemInfo {

    public Bitmap iconBitmap;

    public boolean sponsored;
}
