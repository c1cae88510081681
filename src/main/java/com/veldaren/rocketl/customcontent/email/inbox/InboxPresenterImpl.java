/*
 * Drives inbox loading for one attached view at a time. fetchLabels lists the account's labels and
 * on success loads the first page; fetchMails runs the data calls on the io scheduler and handles
 * results on the main thread, replacing the kept list at offset 0 and appending to it otherwise.
 * isLoading is set before each mail request and cleared in both the success and error paths.
 * Whether the inbox end was reached comes from the data object's paging state.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import com.veldaren.rocketl.base.RxPresenter;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the inbox mails accumulated across pages and the loading flag the pager polls. Requests
 * need an attached view with a chosen account.
 */
public class InboxPresenterImpl extends RxPresenter implements InboxContract.InboxPresenter {

    private final InboxContract.InboxData mData;
    /**
     * The view always gets this same list object, so pages added later show up in the list it
     * already holds.
     */
    private final List<Mail> mMails = new ArrayList<>();
    private InboxContract.InboxView mView;
    private boolean isLoading;

    public InboxPresenterImpl(InboxContract.InboxData data) {
        mData = data;
    }

    @Override
    public void attachView(InboxContract.InboxView view) {
        mView = view;
    }

    @Override
    public void detachView(InboxContract.InboxView view) {
        // Only the attached view can detach itself, so a late detach from an old view does not
        // drop a newer one.
        if (mView == view) {
            mView = null;
            dispose();
            // Cleared so a view attached later does not see a request started for the old view as
            // still loading.
            isLoading = false;
        }
    }

    private boolean hasAccount() {
        // Both fetch methods return silently without a view or a selected account.
        return mView != null && mView.getCredentials().getSelectedAccountName() != null;
    }

    /** Lists the account's labels, which also checks its authorization, then loads the inbox from the top. */
    @Override
    public void fetchLabels() {
        if (!hasAccount()) {
            return;
        }
        addDisposable(mData.getLabels(mView.getCredentials())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> labels) throws Exception {
                        // The labels themselves are not used; a successful listing is enough to go
                        // on to the first page.
                        fetchMails(0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The view may have detached while the request was running.
                        if (mView != null) {
                            mView.onFetchMailsError(throwable);
                        }
                    }
                }));
    }

    @Override
    public void fetchMails(final int offset) {
        if (!hasAccount()) {
            return;
        }
        // Set before subscribing so isLoadingMails is already true when this method returns.
        isLoading = true;
        addDisposable(mData.getMails(mView.getCredentials(), offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Mail>>() {
                    @Override
                    public void accept(List<Mail> mails) throws Exception {
                        isLoading = false;
                        // Example: with 40 mails kept, offset 0 returning 20 leaves 20, while
                        // offset 40 returning 20 leaves 60.
                        if (offset == 0) {
                            mMails.clear();
                        }
                        mMails.addAll(mails);
                        if (mView != null) {
                            mView.onFetchMailsSuccess(mMails, offset);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        isLoading = false;
                        if (mView != null) {
                            mView.onFetchMailsError(throwable);
                        }
                    }
                }));
    }

    @Override
    public List<Mail> getMails() {
        // Returns the live list, not a copy.
        return mMails;
    }

    @Override
    public boolean isLoadingMails() {
        return isLoading;
    }

    @Override
    public boolean isInboxEndReached() {
        return mData.isInboxEndReached();
    }
}
