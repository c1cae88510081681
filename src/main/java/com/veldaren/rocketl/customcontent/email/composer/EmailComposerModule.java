/*
 * A Dagger module for the composer. ComposerData is a ComposerDataImpl built over the local store,
 * HTTP transport and JSON factory. The presenter is a ComposerPresenterImpl wrapping that data.
 * Neither binding is scoped, so each request builds new instances.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the composer's data layer and presenter.
 */
@Module
public class EmailComposerModule {

    @Provides
    ComposerContract.ComposerData provideEmailComposerData(EmailDataLocal localData, HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return new ComposerDataImpl(localData, httpTransport, jacksonFactory);
    }

    @Provides
    ComposerContract.ComposerPresenter provideEmailComposerPresenter(ComposerContract.ComposerData composerData) {
        return new ComposerPresenterImpl(composerData);
    }
}
