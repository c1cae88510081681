package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.customcontent.email.InboxPollingService;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;

/**
 * Fills the poller's local store and hands the inbox page its presenter.
 */
public interface InboxComponent {
    void inject(InboxPollingService service);

    InboxContract.InboxPresenter getInboxPresenter();
}
