/*
 * Fragment showing one news category as a vertically scrolling feed, whose items live in a
 * NewsFeedController that reports changes back through the callback methods here. The controller
 * is made in onCreate and the views in onCreateView. The first load starts in onViewCreated, once
 * the adapter and endless-scroll listener exist. Pull-to-refresh reloads from the start and resets
 * paging, and reaching the end of the list asks the controller for more; the adapter reads its
 * rows through getFeedItems.
 */
package com.veldaren.rocketl.customcontent.news;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener;
import com.veldaren.rocketl.views.SlowerRecyclerView;
import com.xdev.messenger.plus.R;

import java.util.List;

public class NewsTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FeedInterface, NewsFeedController.Callback {
    private static final String CATEGORY = "category";
    private String category;
    private NewsFeedController newsFeedController;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private NewsFeedAdapter recyclerAdapter;
    private SlowerRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The category travels in the argument bundle, so it is still there when the framework
     * re-creates the fragment; onCreate reads it back.
     */
    public static NewsTabFragment newInstance(String category) {
        NewsTabFragment fragment = new NewsTabFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString(CATEGORY);
        }
        // Created before any view exists, so it is ready when initRecyclerView starts the first
        // load.
        newsFeedController = new NewsFeedController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_news_tab_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView_news_tab);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout_news_tab);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onRefresh() {
        // Reloads the first page and resets the scroll listener's paging so load-more starts over.
        // The spinner is hidden at once, not when loading ends.
        newsFeedController.loadFeaturedContent();
        endlessRecyclerOnScrollListener.reset();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initRecyclerView();
    }

    private void initRecyclerView() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerAdapter = new NewsFeedAdapter(this, NewsFeedAdapter.FeedLocation.NEWS_FEED);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // Stops any fling on touch down and up, so a tap halts scrolling; returning false
                // leaves the events to the list and its children.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recyclerView.stopScroll();
                        break;
                    case MotionEvent.ACTION_UP:
                        recyclerView.stopScroll();
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                newsFeedController.loadMoreFeaturedContent();
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
        // Keeps no recycled holders of view type 1, so each one is inflated fresh.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        newsFeedController.loadFeaturedContent();
    }

    @Override
    public void notifyDataSetChanged() {
        recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyAdapterOfRangeInserted(int position, int size) {
        recyclerAdapter.notifyItemRangeInserted(position, size);
    }

    @Override
    public List<SearchItem> getFeedItems() {
        // Returns the controller's own list, not a copy, so the adapter sees its changes once
        // notified.
        return newsFeedController.items;
    }

    @Override
    public String getOpenSource() {
        return "news_feed_open_source";
    }
}
