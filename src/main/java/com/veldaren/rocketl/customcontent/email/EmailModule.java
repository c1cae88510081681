/*
 * A Dagger module that makes the local mail store an EmailDataLocalImpl built on the injected
 * Context.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the local mail store.
 */
@Module
public class EmailModule {

    @Provides
    EmailDataLocal provideEmailLocalData(Context context) {
        return new EmailDataLocalImpl(context);
    }
}
