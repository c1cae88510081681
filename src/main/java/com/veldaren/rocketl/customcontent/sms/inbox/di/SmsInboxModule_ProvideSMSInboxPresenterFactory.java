/*
 * Dagger factory for the SMS inbox presenter. Each get asks dataProvider for a Data and has the
 * module wrap it, so every call yields a new SMSInboxPresenterImpl. The static proxy rejects a
 * null result with a NullPointerException carrying the message below.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SmsInboxModule_ProvideSMSInboxPresenterFactory implements Factory<SMSInboxContract.Presenter> {
    private final SmsInboxModule module;

    private final Provider<SMSInboxContract.Data> dataProvider;

    public SmsInboxModule_ProvideSMSInboxPresenterFactory(SmsInboxModule module, Provider<SMSInboxContract.Data> dataProvider) {
        this.module = module;
        this.dataProvider = dataProvider;
    }

    @Override
    public SMSInboxContract.Presenter get() {
        // The data provider is asked again on every call, so whether presenters share one Data
        // depends on that provider.
        return proxyProvideSMSInboxPresenter(module, dataProvider.get());
    }

    public static SmsInboxModule_ProvideSMSInboxPresenterFactory create(SmsInboxModule module, Provider<SMSInboxContract.Data> dataProvider) {
        return new SmsInboxModule_ProvideSMSInboxPresenterFactory(module, dataProvider);
    }

    public static SMSInboxContract.Presenter proxyProvideSMSInboxPresenter(SmsInboxModule instance, SMSInboxContract.Data data) {
        return Preconditions.checkNotNull(
                instance.provideSMSInboxPresenter(data), "Cannot return null from a non-@Nullable @Provides method");
    }
}
