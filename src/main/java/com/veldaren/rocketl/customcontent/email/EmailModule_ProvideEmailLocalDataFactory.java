/*
 * Calls the module's provider and throws NullPointerException if it returns null, because that
 * provider is not marked Nullable.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;

import dagger.internal.Preconditions;

public final class EmailModule_ProvideEmailLocalDataFactory {
    public static EmailDataLocal proxyProvideEmailLocalData(EmailModule instance, Context context) {
        return Preconditions.checkNotNull(instance.provideEmailLocalData(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
