/*
 * Declares the entry point that injects an SMSInboxView's dependencies.
 */
package com.veldaren.rocketl.customcontent.sms.inbox.di;

import com.veldaren.rocketl.customcontent.sms.inbox.SMSInboxView;

public interface SMSInboxComponent {
    void inject(SMSInboxView smsInboxView);
}
