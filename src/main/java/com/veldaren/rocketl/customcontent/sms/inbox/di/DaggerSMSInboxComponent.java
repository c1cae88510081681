/*
 * Wires the SMS inbox's dependencies: it builds a context provider from the app component, a data
 * provider on top of it, and a presenter provider on top of that, then injects the presenter into
 * SMSInboxView. The data and presenter providers are wrapped so each is created once per component
 * instance. The builder requires an app component and creates a default module when none is given.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView_MembersInjector;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerSMSInboxComponent implements SMSInboxComponent {
    private Provider<SMSInboxContract.Presenter> provideSMSInboxPresenterProvider;

    private ContextProvider getContextProvider;

    private Provider<SMSInboxContract.Data> provideSMSInboxDataProvider;

    private DaggerSMSInboxComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The order is fixed because the data factory takes the context provider and the presenter
     * factory takes the data provider.
     */
    private void initialize(final Builder builder) {
        this.getContextProvider = new ContextProvider(builder.appComponent);
        this.provideSMSInboxDataProvider =
                DoubleCheck.provider(
                        SmsInboxModule_ProvideSMSInboxDataFactory.create(
                                builder.smsInboxModule, getContextProvider));
        this.provideSMSInboxPresenterProvider =
                DoubleCheck.provider(
                        SmsInboxModule_ProvideSMSInboxPresenterFactory.create(
                                builder.smsInboxModule, provideSMSInboxDataProvider));
    }

    @Override
    public void inject(SMSInboxView smsInbox) {
        injectSMSInboxView(smsInbox);
    }

    private SMSInboxView injectSMSInboxView(SMSInboxView instance) {
        // Because the provider is memoized, repeated injections from one component get the same
        // presenter.
        SMSInboxView_MembersInjector.injectMInboxPresenter(instance, provideSMSInboxPresenterProvider.get());
        return instance;
    }

    public static final class Builder {
        private SmsInboxModule smsInboxModule;

        private AppComponent appComponent;

        private Builder() {
        }

        public SMSInboxComponent build() {
            // A missing module is replaced with a new default one, while a missing app component
            // has no default and fails the build.
            if (smsInboxModule == null) {
                this.smsInboxModule = new SmsInboxModule();
            }
            if (appComponent == null) {
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerSMSInboxComponent(this);
        }

        public Builder smsInboxModule(SmsInboxModule smsInboxModule) {
            this.smsInboxModule = Preconditions.checkNotNull(smsInboxModule);
            return this;
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }

    /**
     * Reads the context from the app component on each request and rejects a null result with an
     * exception.
     */
    private static class ContextProvider implements Provider<Context> {
        private final AppComponent appComponent;

        ContextProvider(AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public Context get() {
            return Preconditions.checkNotNull(
                    appComponent.getContext(), "Cannot return null from a non-@Nullable component method");
        }
    }
}
