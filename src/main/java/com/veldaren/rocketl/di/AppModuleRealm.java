package com.veldaren.rocketl.di;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.LauncherApp;

import io.realm.Realm;

/**
 * Provides the application context and the Gmail client's HTTP transport and JSON factory.
 * Creating it initialises Realm for the app, so the mail store is ready before any component
 * hands it out.
 */
public class AppModuleRealm {

    private final LauncherApp application;

    public AppModuleRealm(LauncherApp application) {
        this.application = application;
        Realm.init(application);
    }

    Context provideContext() {
        return application;
    }

    HttpTransport provideHttpTransport() {
        return AndroidHttp.newCompatibleTransport();
    }

    JacksonFactory provideJacksonFactory() {
        return JacksonFactory.getDefaultInstance();
    }
}
