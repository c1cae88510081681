/*
 * Drives paged loading of inbox threads and keeps every page loaded so far in one list.
 * fetchThreads reads on an io thread, handles results on the main thread, and then tells the
 * attached view. The two flags are read by the view's pagination to decide whether to ask for
 * more.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import com.veldaren.rocketl.base.RxPresenter;
import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SMSInboxPresenterImpl extends RxPresenter implements SMSInboxContract.Presenter {
    SMSInboxContract.View mView;
    /**
     * getThreads returns this list as is, so the adapter reads it live; it grows by each page and
     * is emptied only by an offset-0 result.
     */
    private List<SMSThread> mThreads = new ArrayList<>();
    private boolean isLoading = false;
    private boolean isBottomReached = false;

    SMSInboxContract.Data mData;

    public SMSInboxPresenterImpl(SMSInboxContract.Data smsInboxData) {
        mData = smsInboxData;
    }

    @Override
    public void attachView(SMSInboxContract.View view) {
        mView = view;
    }

    @Override
    public void detachView() {
        mView = null;
        dispose();
    }

    @Override
    public List<SMSThread> getThreads() {
        return mThreads;
    }

    @Override
    public void fetchThreads(final int offset) {
        // Set before subscribing so pagination does not start a second load while this one runs;
        // each of the two result callbacks clears it.
        isLoading = true;
        Disposable disposable = mData.getThreads(offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<SMSThread>>() {
                               @Override
                               public void accept(List<SMSThread> smsThreads) throws Exception {
                                   isLoading = false;
                                   if (offset == 0) {

                                       mThreads.clear();
                                   }
                                   // An empty page marks the end; any non-empty page, a refresh
                                   // included, clears the mark again.
                                   isBottomReached = smsThreads.isEmpty();
                                   mThreads.addAll(smsThreads);
                                   if (mView != null) {

                                       // The view gets the whole accumulated list, not just this
                                       // page.
                                       mView.onFetchThreadsSuccess(mThreads, offset);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   isLoading = false;
                                   if (mView != null) {

                                       mView.onFetchThreadsError(throwable);
                                   }
                               }
                           }, new Action() {
                               @Override
                               public void run() throws Exception {
                                   // onComplete
                               }
                           }
                );
        addDisposable(disposable);
    }

    @Override
    public boolean isBottomReached() {
        return isBottomReached;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }
}
