/*
 * Dagger factory for the SMS inbox Data. Each get resolves a Context from its provider and passes
 * it to the module, so every call yields a fresh SMSInboxDataImpl. The static proxy throws a
 * NullPointerException with the message below if the module returns null.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SmsInboxModule_ProvideSMSInboxDataFactory implements Factory<SMSInboxContract.Data> {
    private final SmsInboxModule module;

    private final Provider<Context> contextProvider;

    public SmsInboxModule_ProvideSMSInboxDataFactory(SmsInboxModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public SMSInboxContract.Data get() {
        // The context is fetched on every call, not once at construction.
        return proxyProvideSMSInboxData(module, contextProvider.get());
    }

    public static SmsInboxModule_ProvideSMSInboxDataFactory create(SmsInboxModule module, Provider<Context> contextProvider) {
        return new SmsInboxModule_ProvideSMSInboxDataFactory(module, contextProvider);
    }

    public static SMSInboxContract.Data proxyProvideSMSInboxData(SmsInboxModule instance, Context context) {
        return Preconditions.checkNotNull(
                instance.provideSMSInboxData(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
