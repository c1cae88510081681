/*
 * Calls the module's provideEmailComposerData and passes the result on. If the module returns
 * null, Preconditions throws a NullPointerException with the given message, because this binding
 * is not marked @Nullable. Callers therefore always receive a non-null ComposerData.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.internal.Preconditions;

public final class EmailComposerModule_ProvideEmailComposerDataFactory {
    public static ComposerContract.ComposerData proxyProvideEmailComposerData(EmailComposerModule instance, EmailDataLocal localData,
                                                                             HttpTransport httpTransport, JacksonFactory jacksonFactory) {
        return Preconditions.checkNotNull(instance.provideEmailComposerData(localData, httpTransport, jacksonFactory),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
