/*
 * Hands out AppComponent's objects by forwarding each getter to the AppModuleRealm given to the
 * Builder. The private constructor means builder().appModule(...).build() is the only way to
 * create one, and the module must be set before build().
 */
package com.veldaren.rocketl.di;

import android.content.Context;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import dagger.internal.Preconditions;

/**
 * App component over AppModuleRealm. Nothing is scoped, so each call asks the module again.
 */
public final class DaggerAppComponent implements AppComponent {
    private AppModuleRealm appModuleRealm;

    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The module reference is copied once and kept for the component's lifetime, so every getter
     * reaches the same module instance.
     */
    private void initialize(final Builder builder) {
        this.appModuleRealm = builder.appModuleRealm;
    }

    @Override
    public Context getContext() {
        // checkNotNull throws a NullPointerException with this message if the module ever returns
        // null, rather than handing null to a caller.
        return Preconditions.checkNotNull(appModuleRealm.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public HttpTransport getHttpTransport() {
        return Preconditions.checkNotNull(appModuleRealm.provideHttpTransport(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public JacksonFactory getJacksonFactory() {
        return Preconditions.checkNotNull(appModuleRealm.provideJacksonFactory(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static final class Builder {
        private AppModuleRealm appModuleRealm;

        private Builder() {
        }

        /**
         * The module has no default (it needs the application), so build() throws
         * IllegalStateException when it was not set.
         */
        public AppComponent build() {
            if (appModuleRealm == null) {
                throw new IllegalStateException(AppModuleRealm.class.getCanonicalName() + " must be set");
            }
            return new DaggerAppComponent(this);
        }

        /**
         * A null module is rejected here at once, so build()'s IllegalStateException only occurs
         * when appModule was never called.
         */
        public Builder appModule(AppModuleRealm appModuleRealm) {
            this.appModuleRealm = Preconditions.checkNotNull(appModuleRealm);
            return this;
        }
    }
}
