package com.yahoo.search.android.trending.view;

import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the Yahoo trending SDK's result listener.
 */
public interface ITrendingViewListener {

    void onTrendingViewReady(ArrayList<TextView> trendingViews);

    void onTrendingViewError(int errorCode, String message);
}
