/*
 * The settings are an immutable copy of the builder's fields, with ten terms and an empty type tag
 * unless they are set.
 */
package com.yahoo.search.android.trending.settings;

import com.yahoo.search.android.trending.enums.TrendingCategory;

/**
 * Stand-in for the Yahoo trending SDK's request settings.
 */
public class TrendingViewSettings {

    public final String appId;
    public final TrendingCategory category;
    public final int numTerms;
    public final String typeTag;

    private TrendingViewSettings(Builder builder) {
        appId = builder.appId;
        category = builder.category;
        numTerms = builder.numTerms;
        typeTag = builder.typeTag;
    }

    public static class Builder {
        private final String appId;
        private final TrendingCategory category;
        private int numTerms = 10;
        private String typeTag = "";

        public Builder(String appId, TrendingCategory category) {
            this.appId = appId;
            this.category = category;
        }

        public Builder setNumTerms(int numTerms) {
            this.numTerms = numTerms;
            return this;
        }

        public Builder setTypeTag(String typeTag) {
            this.typeTag = typeTag;
            return this;
        }

        public TrendingViewSettings build() {
            return new TrendingViewSettings(this);
        }
    }
}
