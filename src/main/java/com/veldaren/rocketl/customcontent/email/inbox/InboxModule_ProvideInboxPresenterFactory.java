/*
 * Calls the module's provideInboxPresenter and throws a NullPointerException with the message
 * below if it returns null.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.base.InboxContract;

import dagger.internal.Preconditions;

public final class InboxModule_ProvideInboxPresenterFactory {
    public static InboxContract.InboxPresenter proxyProvideInboxPresenter(InboxModule instance, InboxContract.InboxData data) {
        return Preconditions.checkNotNull(instance.provideInboxPresenter(data),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
