/*
 * Shows a list of apps as RecyclerView rows with icon, title and a sponsored marker, and launches
 * the app that is tapped. Each holder gets one click listener when it is created. At tap time the
 * listener looks up the item by adapter position, so a recycled holder launches the item it
 * currently shows. A launch records analytics events for sponsored taps, browsers and app
 * openings, then starts the item's intent from the application context.
 */
package com.veldaren.rocketl.allapps;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.analytics.AppTracking;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinearAppAdapter extends RecyclerView.Adapter<SearchAppsViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, and positions index into it directly, so
     * changes to it must be reported to the adapter before the next layout.
     */
    private List<AppInfo> searchApps;
    private LayoutInflater mLayoutInflater;
    private Context context;

    public LinearAppAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        searchApps = apps;
        mLayoutInflater = LayoutInflater.from(context.getApplicationContext());
    }

    @Override
    public SearchAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View icon = mLayoutInflater.inflate(R.layout.search_apps_icon, parent, false);

        final SearchAppsViewHolder holder = new SearchAppsViewHolder(icon);
        // The listener is set once here rather than on each bind, so it must not capture a
        // position or item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A tap between a change of the list and the next layout has no position yet.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                AppInfo item = searchApps.get(position);
                // The marker's visibility is set on bind from app.sponsored, so it stands in for
                // the bound item's sponsored flag.
                if (holder.adTv.getVisibility() == View.VISIBLE) {
                    Map<String, String> map = new HashMap<>();
                    map.put("suggested_app", String.valueOf(item.title));
                    Utils.trackEvent("app_sponsored_tapped", context.getApplicationContext(), "all_apps_search_app_list_open_source", map, false);
                }
                // The tag hands the item to startAppShortcutOrInfoActivity, which reads it back
                // from the view.
                v.setTag(item);
                startAppShortcutOrInfoActivity(v);

            }
        });


        return holder;
    }

    @Override
    public void onBindViewHolder(SearchAppsViewHolder holder, int position) {
        AppInfo app = searchApps.get(position);

        holder.iv.setImageBitmap(app.iconBitmap);
        holder.tv.setText(app.title);

        // Both cases are set so a holder recycled from a sponsored row never keeps its marker.
        holder.adTv.setVisibility(app.sponsored ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return searchApps.size();
    }

    private void startAppShortcutOrInfoActivity(View v) {
        AppInfo item = (AppInfo) v.getTag();
        Intent intent = item.getIntent();

        if (intent == null) {
            // This unchecked exception is not caught here and leaves onClick.
            throw new IllegalArgumentException("Input must have a valid intent");
        }

        String packageName = LauncherUtils.getPackageName(item);
        if (LauncherUtils.isPackageABrowser(packageName)) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("browser", LauncherUtils.getBrowserName(packageName));
            String clickSource = LauncherUtils.getClickSource(item);
            Utils.trackEvent("browser_opened", context.getApplicationContext(), clickSource, paramsMap, true);
        }

        // The app's own built-in browser entry
        if (packageName.equals("com.xdev.messenger.plus") && "com.xdev.messenger.plus.action.BROWSER".equals(intent.getAction())) {
            Utils.trackEvent("generic_browser_opened", context.getApplicationContext(), "globe_homepage", true);
        }
        // Tracking runs before the start attempt, so an opening is recorded even if the launch
        // then fails.
        AppTracking.trackAppOpening(context.getApplicationContext(), LauncherUtils.getClickSource(item), packageName);
        // The app's own inbox icon shows the launcher's inbox page, not its empty activity
        if (packageName.equals("com.xdev.messenger.plus") && LauncherUtils.isDummyHomescreenIcon(intent.getComponent())) {
            intent = new Intent(context, MainLauncher.class).setAction("com.xdev.messenger.plus.action.VIEW_INBOX")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }


        // A failed start, such as no matching activity, is only printed, so the tap does nothing
        // visible.
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
