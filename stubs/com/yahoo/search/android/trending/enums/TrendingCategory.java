package com.yahoo.search.android.trending.enums;

/**
 * Stand-in for the Yahoo trending SDK's term categories.
 */
public enum TrendingCategory {
    DEFAULT, NEWS, SPORTS, CELEBRITY, COMMERCIAL
}
