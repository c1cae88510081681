/*
 * Builds the inbox's objects by hand. The Builder collects the inbox and email modules and the app
 * component, supplying new modules when none are given. Each request then rebuilds the chain from
 * scratch: EmailDataLocal, then InboxData, then InboxPresenter, through the module methods.
 * Context, HTTP transport and JSON factory come from the app component and are checked for null.
 * inject gives an InboxPollingService a local store of its own.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.EmailDataLocal;
import com.veldaren.rocketl.customcontent.email.EmailModule;
import com.veldaren.rocketl.customcontent.email.EmailModule_ProvideEmailLocalDataFactory;
import com.veldaren.rocketl.customcontent.email.InboxPollingService;
import com.veldaren.rocketl.customcontent.email.InboxPollingService_MembersInjector;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;
import com.veldaren.rocketl.di.AppComponent;

import dagger.internal.Preconditions;

/**
 * Inbox component. Nothing is scoped, so every call builds a new presenter, data source and local
 * store.
 */
public final class DaggerInboxComponent implements InboxComponent {
    private InboxModule inboxModule;

    private EmailModule emailModule;

    private AppComponent appComponent;

    /**
     * Private: only Builder.build creates a component, after it has checked the app component.
     */
    private DaggerInboxComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Called once per InboxData and once per injected service, so the polling service and a
     * presenter never share a store. A null context from the app component throws a
     * NullPointerException.
     */
    private EmailDataLocal getEmailDataLocal() {
        return EmailModule_ProvideEmailLocalDataFactory.proxyProvideEmailLocalData(emailModule,
                Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method"));
    }

    /**
     * Each call builds a fresh local store beneath it, then the data source over it with the app
     * component's transport and JSON factory.
     */
    private InboxContract.InboxData getInboxData() {
        return InboxModule_ProvideInboxDataFactory.proxyProvideInboxData(inboxModule,
                getEmailDataLocal(),
                Preconditions.checkNotNull(appComponent.getHttpTransport(), "Cannot return null from a non-@Nullable component method"),
                Preconditions.checkNotNull(appComponent.getJacksonFactory(), "Cannot return null from a non-@Nullable component method"));
    }

    private void initialize(Builder builder) {
        this.inboxModule = builder.inboxModule;
        this.emailModule = builder.emailModule;
        this.appComponent = builder.appComponent;
    }

    @Override
    public void inject(InboxPollingService service) {
        injectInboxPollingService(service);
    }

    @Override
    public InboxContract.InboxPresenter getInboxPresenter() {
        // Callers that need the same presenter across several calls must keep the one returned
        // here.
        return InboxModule_ProvideInboxPresenterFactory.proxyProvideInboxPresenter(inboxModule, getInboxData());
    }

    private InboxPollingService injectInboxPollingService(InboxPollingService instance) {
        // Sets the service's mEmailDataLocal field, so the service can use it only after inject
        // has run.
        InboxPollingService_MembersInjector.injectMEmailDataLocal(instance, getEmailDataLocal());
        return instance;
    }

    public static final class Builder {
        private InboxModule inboxModule;

        private EmailModule emailModule;

        private AppComponent appComponent;

        private Builder() {
        }

        /**
         * Modules that were not supplied default to new instances; the app component must be set.
         */
        public InboxComponent build() {
            // Missing modules are created with their no-argument constructors, so only the app
            // component is required.
            if (emailModule == null) {
                this.emailModule = new EmailModule();
            }
            if (inboxModule == null) {
                this.inboxModule = new InboxModule();
            }
            if (appComponent == null) {
                // There is no default for the app component. Building without one throws
                // IllegalStateException naming its class.
                throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
            }
            return new DaggerInboxComponent(this);
        }

        public Builder emailModule(EmailModule emailModule) {
            // The setters reject null at once with a NullPointerException, so passing null here
            // never falls back to build's default module.
            this.emailModule = Preconditions.checkNotNull(emailModule);
            return this;
        }

        public Builder inboxModule(InboxModule inboxModule) {
            this.inboxModule = Preconditions.checkNotNull(inboxModule);
            return this;
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = Preconditions.checkNotNull(appComponent);
            return this;
        }
    }
}
