package com.veldaren.rocketl.di;

import android.content.Context;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

/**
 * App-wide objects the screen components depend on.
 */
public interface AppComponent {
    Context getContext();

    HttpTransport getHttpTransport();

    JacksonFactory getJacksonFactory();
}
