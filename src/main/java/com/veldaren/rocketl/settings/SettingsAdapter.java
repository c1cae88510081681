/*
 * Backs a RecyclerView of settings rows. setSettingsRecyclerItems swaps in the list and redraws
 * every row. onCreateViewHolder inflates a row and wires its click once, and onBindViewHolder
 * fills the row from the model at its position. Because a click reads the position only when it
 * happens, a recycled row reports the model it shows now.
 */
package com.veldaren.rocketl.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows SettingsItemModel rows as SettingsItemViews; a tap on a row reports the row's view and
 * model to the OnItemEventListener.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Starts empty, so the list shows no rows until a list is set.
     */
    private List<SettingsItemModel> settingsRecyclerItems = new ArrayList<>();
    private OnItemEventListener onItemEventListener;

    public interface OnItemEventListener {
        void onClick(View view, SettingsItemModel settingsRecyclerItem);
    }

    public void setSettingsRecyclerItems(List<SettingsItemModel> settingsRecyclerItems) {
        // Keeps the caller's list itself, so later changes to it show only after the adapter is
        // notified again.
        this.settingsRecyclerItems = settingsRecyclerItems;
        notifyDataSetChanged();
    }

    public void setOnItemEventListener(OnItemEventListener onItemEventListener) {
        this.onItemEventListener = onItemEventListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(SettingsItemView.inflate(parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION while the row is being removed or awaits layout; then there is no
                // model to report.
                int position = holder.getAdapterPosition();
                if (onItemEventListener != null && position != RecyclerView.NO_POSITION) {
                    onItemEventListener.onClick(v, settingsRecyclerItems.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((SettingsItemView) holder.itemView).bind(settingsRecyclerItems.get(position));
    }

    @Override
    public int getItemCount() {
        return settingsRecyclerItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(SettingsItemView itemView) {
            super(itemView);
        }
    }
}
