package com.taboola.android.api;

import android.content.Context;

/**
 * Stand-in for the Taboola SDK entry point (an ad service): it keeps the publisher settings.
 */
public class TaboolaApi {

    private static TaboolaApi instance;

    private String publisherId;

    public static synchronized TaboolaApi getInstance() {
        if (instance == null) {
            instance = new TaboolaApi();
        }
        return instance;
    }

    public void init(Context context, String publisherId, String apiKey) {
        this.publisherId = publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
