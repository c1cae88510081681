/*
 * Calls provideEmailComposerPresenter on the module. A null result throws a NullPointerException
 * with the given message, because the binding is not marked @Nullable.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

import dagger.internal.Preconditions;

public final class EmailComposerModule_ProvideEmailComposerPresenterFactory {
    public static ComposerContract.ComposerPresenter proxyProvideEmailComposerPresenter(EmailComposerModule instance,
                                                                                       ComposerContract.ComposerData composerData) {
        return Preconditions.checkNotNull(instance.provideEmailComposerPresenter(composerData),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
