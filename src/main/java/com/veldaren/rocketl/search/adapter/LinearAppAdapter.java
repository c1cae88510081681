/*
 * RecyclerView adapter that shows app icons with their titles and marks sponsored ones with an ad
 * label. setSearchApps swaps the backing list and rebinds every row. getItemCount reads the list
 * without a null check, so a list must be set before layout. A tap looks up the app at the adapter
 * position and logs a sponsored-tap event if the label is showing. It then tags the view with the
 * app and passes it to the host's launch method when the host is a SearchActivity.
 */
package com.veldaren.rocketl.search.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.util.HashMap;
import java.util.List;

public class LinearAppAdapter extends RecyclerView.Adapter<LinearAppAdapter.ViewHolder> {
    /**
     * Held by reference; outside changes to it are not shown until the adapter is notified.
     */
    List<AppInfo> searchApps;
    private LayoutInflater mLayoutInflater;
    private final FeedInterface feedHost;

    public void setSearchApps(List<AppInfo> searchApps) {
        this.searchApps = searchApps;
        notifyDataSetChanged();
    }
    public LinearAppAdapter(FeedInterface activity) {
        feedHost = activity;
        mLayoutInflater = LayoutInflater.from(LauncherApp.application);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.search_apps_icon, parent, false);
        final ViewHolder vh = new ViewHolder(v);
        // The listener is attached once per holder and reads the position at tap time, so it stays
        // correct after the holder is rebound.
        vh.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        int position = vh.getAdapterPosition();
                        // NO_POSITION (-1) after the list is replaced, until the next layout, or
                        // while the row is removed; such taps are dropped
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        AppInfo info = searchApps.get(position);
                        // Whether the app is sponsored is read from the label's visibility set in
                        // onBindViewHolder.
                        if(vh.adTv.getVisibility() == View.VISIBLE) {
                            HashMap<String, String> values = new HashMap<>();
                            values.put("suggested_app", String.valueOf(info.title));
                            Utils.trackEvent("app_sponsored_tapped", LauncherApp.application, "app_list", values, false);
                        }
                        // The tag is set before the hand-off so the view carries the tapped app
                        // when it is passed on.
                        v.setTag(info);
                        // With any other host the tap only logs the event and launches nothing.
                        if (feedHost instanceof SearchActivity) {
                            ((SearchActivity) feedHost).startAppShortcutOrInfoActivity(v);
                        }
                    }
                }
        );
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo app = searchApps.get(position);
        holder.iv.setImageBitmap(app.iconBitmap);
        holder.tv.setText(app.title);
        // Visibility is set on every bind, so a recycled holder drops a stale label, and GONE
        // frees the label's space.
        holder.adTv.setVisibility(app.sponsored ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return searchApps.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv;
        public TextView tv;
        public TextView adTv;

        public ViewHolder(View v) {
            super(v);
            iv = (ImageView) v.findViewById(R.id.search_app_iv);
            tv = (TextView) v.findViewById(R.id.search_app_tv);
            adTv = (TextView) v.findViewById(R.id.search_app_ad_tv);
        }
    }
}
