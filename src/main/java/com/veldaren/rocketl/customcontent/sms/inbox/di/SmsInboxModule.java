/*
 * Tells Dagger how to build the SMS inbox data object from a Context and the presenter from
 * whatever Data the graph supplies. Both methods are unscoped and build a new object on every
 * call.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import android.content.Context;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxContract;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxDataImpl;
import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxPresenterImpl;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the SMS inbox's thread source (the SMS providers) and its presenter.
 */
@Module
public class SmsInboxModule {

    @Provides
    SMSInboxContract.Data provideSMSInboxData(Context context) {
        return new SMSInboxDataImpl(context);
    }

    @Provides
    SMSInboxContract.Presenter provideSMSInboxPresenter(SMSInboxContract.Data data) {
        return new SMSInboxPresenterImpl(data);
    }
}
