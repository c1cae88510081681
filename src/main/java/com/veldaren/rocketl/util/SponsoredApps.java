/*
 * Builds the list of sponsored app entries from JSON strings in the `sponsored_apps` string-array
 * resource, once as `AppInfo` and once as search `AppItem` objects. Each entry gets a drawable
 * icon looked up by name and a view intent whose URL carries the entry's pubid and adid, the
 * device's Android ID and the product id. Both builders parse and skip entries the same way; they
 * differ only in the target type and the fields they set.
 */
package com.veldaren.rocketl.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.search.AppItem;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsoredApps {
    /**
     * Returns true with no check, so any caller that gates on it shows sponsored entries.
     */
    public static boolean hasSponsored() {
        return true;
    }

    public static List<AppInfo> getSponsoredAppInfo(final Context context) {
        // Read once per call and reused in every entry's URL.
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String product_id = String.valueOf(Utils.getProductId());

        List<AppInfo> sponsoredApps = new ArrayList<AppInfo>();
        String[] json_apps = context.getResources().getStringArray(R.array.sponsored_apps);

        for (String json_app : json_apps) {
            try {
                JSONObject entry = new JSONObject(json_app);
                String title = entry.getString("title");
                String icon = entry.getString("icon");
                String pubid = entry.getString("pubid");
                String adid = entry.getString("adid");
                // The value is discarded, but a missing "package" key still throws here, so such
                // an entry is skipped just as in the item builder.
                entry.getString("package");

                // getIdentifier yields 0 when the app has no drawable with that name; those
                // entries are dropped without logging, unlike malformed JSON.
                final int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if (resId != 0) {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

                    // The values are joined into the query string as they are, without URL
                    // encoding.
                    String intentUrl = "https://tap.apptrack.it/click?pubid=" + pubid + "&adid=" + adid + "&deviceid=" + device_id + "&product_id=" + product_id;

                    AppInfo info = new AppInfo();
                    info.title = title;
                    info.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    info.iconBitmap = iconBitmap;
                    info.sponsored = true;
                    sponsoredApps.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sponsoredApps;
    }

    /**
     * Silences the lint warning about reading ANDROID_ID below.
     */
    @SuppressLint("HardwareIds")
    public static List<AppItem> getSponsoredAppItem(final Context context) {
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String product_id = String.valueOf(Utils.getProductId());

        List<AppItem> sponsoredApps = new ArrayList<AppItem>();
        String[] json_apps = context.getResources().getStringArray(R.array.sponsored_apps);

        for (String json_app : json_apps) {
            try {
                JSONObject entry = new JSONObject(json_app);
                String title = entry.getString("title");
                String icon = entry.getString("icon");
                String pubid = entry.getString("pubid");
                String adid = entry.getString("adid");
                // Unlike the AppInfo builder, the package name is kept and stored on the item.
                String packageName = entry.getString("package");

                final int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if (resId != 0) {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

                    String intentUrl = "https://tap.apptrack.it/click?pubid=" + pubid + "&adid=" + adid + "&deviceid=" + device_id + "&product_id=" + product_id;

                    AppItem info = new AppItem();
                    info.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    info.appName = title;
                    info.packageName = packageName;
                    info.sponsored = true;
                    info.icon = iconBitmap;
                    sponsoredApps.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Order follows the resource array; an empty array or all-skipped entries give an empty
        // list, never null.
        return sponsoredApps;
    }
}
