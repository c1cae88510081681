/*
 * Static entry point that calls the module's provideInboxData and, if that returns null, throws a
 * NullPointerException carrying the message below, so nothing injected from this binding is ever
 * null.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;

import dagger.internal.Preconditions;

public final class InboxModule_ProvideInboxDataFactory {
    public static InboxContract.InboxData proxyProvideInboxData(InboxModule instance, EmailDataLocal localData,
                                                                HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return Preconditions.checkNotNull(instance.provideInboxData(localData, httpTransport, jacksonFactory),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
