/*
 * Builds the object graph for the email composer screen and injects its presenter. The Builder
 * collects an AppComponent and module instances, and inject resolves a chain from the app's
 * context, HTTP transport and Jackson factory, through local email data and composer data, up to
 * the presenter. Nothing is cached, so each inject call creates a new presenter with new data
 * objects.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.EmailModule;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailLocalDataFactory;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

public final class DaggerEmailComposerComponent implements EmailComposerComponent {
    private EmailComposerModule emailComposerModule;

    private EmailModule emailModule;

    private AppComponent appComponent;

    private DaggerEmailComposerComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private EmailDataLocal getEmailDataLocal() {
        // Fails with a NullPointerException carrying the given message if the app component
        // returns a null context.
        return EmailModule_ProvideEmailLocalDataFactory.proxyProvideEmailLocalData(emailModule,
                Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
    }

    private ComposerContract.ComposerData getComposerData() {
        // Composer data depends on a fresh local email data object plus the app-wide transport and
        // factory, each null-checked the same way.
        return EmailComposerModule_ProvideEmailComposerDataFactory.proxyProvideEmailComposerData(emailComposerModule,
                getEmailDataLocal(),
                Preconditions.checkNotNull(appComponent.getHttpTransport(), "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(appComponent.getJacksonFactory(), "Cannot return null from a non-@Nullable component method"));
    }

    private ComposerContract.ComposerPresenter getComposerPresenter() {
        return EmailComposerModule_ProvideEmailComposerPresenterFactory.proxyProvideEmailComposerPresenter(emailComposerModule, getComposerData());
    }

    private void initialize(Builder builder) {
        this.emailComposerModule = builder.emailComposerModule;
        this.emailModule = builder.emailModule;
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(EmailComposerActivity activity) {
        injectEmailComposerActivity(activity);
    }

    private EmailComposerActivity injectEmailComposerActivity(EmailComposerActivity instance) {
        // Sets the activity's mPresenter member through its members injector.
        EmailComposerActivity_MembersInjector.injectMPresenter(instance, getComposerPresenter());
        return instance;
    }

    /**
     * Only appComponent has a setter here, so build always creates both modules itself.
     */
    public static final class Builder {
        private EmailComposerModule emailComposerModule;

        private EmailModule emailModule;

        private AppComponent appComponent;

        private Builder() {
        }

        /**
         * Missing modules are replaced by new default instances, but a missing AppComponent cannot
         * be defaulted and makes build throw IllegalStateException.
         */
        public EmailComposerComponent build() {
            if (emailModule == null) {
                this.emailModule = new EmailModule();
            }
            if (emailComposerModule == null) {
                this.emailComposerModule = new EmailComposerModule();
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerEmailComposerComponent(this);
        }

        public Builder appComponent(AppComponent appComponent) {
            // A null argument is rejected immediately rather than at build time.
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
