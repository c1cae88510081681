/*
 * Tells Dagger how to build the inbox data source from the local store, HTTP transport and JSON
 * factory, and the presenter from that data. Neither method is scoped, so every injection builds
 * new instances.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the inbox data source and presenter.
 */
@Module
public class InboxModule {

    @Provides
    InboxContract.InboxData provideInboxData(EmailDataLocal localData, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return new InboxDataImpl(localData, httpTransport, jacksonFactory);
    }

    @Provides
    InboxContract.InboxPresenter provideInboxPresenter(InboxContract.InboxData data) {
        return new InboxPresenterImpl(data);
    }
}
