/*
 * Sets InboxPollingService's mail store field directly, so that field must be visible from this
 * package.
 */
package com.veldaren.rocketl.customcontent.email;

public final class InboxPollingService_MembersInjector {
    public static void injectMEmailDataLocal(InboxPollingService instance, EmailDataLocal mEmailDataLocal) {
        instance.mEmailDataLocal = mEmailDataLocal;
    }
}
