/*
 * Splits the inbox into three roles: Data loads a page of threads for an offset as an Observable,
 * Presenter drives loading and holds the list and flags, and View receives the full list or the
 * error.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import com.veldaren.rocketl.customcontent.sms.SMSThread;

import io.reactivex.Observable;

import java.util.List;

public interface SMSInboxContract {
    interface View {
        void onFetchThreadsSuccess(List<SMSThread> threads, int offset);
        void onFetchThreadsError(Throwable throwable);
    }
    interface Data {
        Observable<List<SMSThread>> getThreads(int offset);
    }
    interface Presenter {
        void attachView(SMSInboxContract.View view);
        void detachView();
        List<SMSThread> getThreads();
        void fetchThreads(int offset);
        boolean isBottomReached();
        boolean isLoading();
    }
}
