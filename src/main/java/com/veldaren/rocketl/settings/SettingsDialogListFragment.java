/*
 * Shows the available search engines as a list dialog and passes the tapped one to a host
 * listener. onCreate builds the adapter listener, and onCreateView finds the RecyclerView.
 * onViewCreated then fills a lazily made SettingsAdapter with choices from SettingsItemPresenter
 * and attaches that listener. A tap calls the host listener and then dismisses the dialog; with no
 * listener set, a tap does nothing and the dialog stays open.
 */
package com.veldaren.rocketl.settings;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xdev.messenger.plus.R;

public class SettingsDialogListFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private SettingsAdapter recyclerAdapter;
    /**
     * Set by the host and read only at tap time, so it may be set at any point before a tap.
     */
    private OnItemClickListener searchEngineClickListener;
    private SettingsAdapter.OnItemEventListener itemEventListener;

    public static SettingsDialogListFragment newInstance() {
        return new SettingsDialogListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onViewCreated, so itemEventListener is already non-null when
        // initRecyclerView gives it to the adapter.
        initItemListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_dialog_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_settings_dialog_fragment);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
    }

    private SettingsAdapter getRecyclerAdapter() {
        // Creates the adapter on first use and returns the same instance afterwards, so a rebuilt
        // view reuses it.
        return recyclerAdapter != null ? recyclerAdapter : (recyclerAdapter = new SettingsAdapter());
    }

    private void initRecyclerView() {
        SettingsItemPresenter itemPresenter = new SettingsItemPresenter(getActivity().getApplicationContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        SettingsAdapter settingsAdapter = getRecyclerAdapter();
        // Each item carries the engine name as its text and the engine's search URL as its data
        // string.
        settingsAdapter.setSettingsRecyclerItems(itemPresenter.getSearchEngineSelections());
        settingsAdapter.setOnItemEventListener(itemEventListener);
        recyclerView.setAdapter(settingsAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity().getApplicationContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void initItemListener() {
        itemEventListener = new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(View view, SettingsItemModel settingsRecyclerItem) {
                if (searchEngineClickListener != null) {
                    searchEngineClickListener.onItemClick(settingsRecyclerItem);
                    // Dismisses only after the listener has run; the listener's return value is
                    // ignored here.
                    dismiss();
                }
            }
        };
    }

    public void setSearchEngineClickListener(OnItemClickListener searchEngineClickListener) {
        this.searchEngineClickListener = searchEngineClickListener;
    }

    public interface OnItemClickListener {
        /**
         * The returned model is not used by this fragment.
         */
        SettingsItemModel onItemClick(SettingsItemModel selectedItem);
    }
}
