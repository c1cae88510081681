/*
 * The presenter between the detail screen and EmailData. fetchMail and setEmailReadStatus run
 * their data calls on the io scheduler and report on the main thread. Each subscription is
 * registered with addDisposable on the base presenter, and detachView calls its dispose. The last
 * mail loaded is remembered for getMail, which the reply button relies on.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import com.veldaren.rocketl.base.RxPresenter;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the opened mail from the local store and changes its read state there.
 */
public class EmailDetailPresenterImpl extends RxPresenter implements EmailContract.EmailDetailPresenter {

    private final EmailContract.EmailData mData;
    /**
     * Null while no view is attached, so every callback checks it before use.
     */
    private EmailContract.EmailDetailView mView;
    private Mail mMail;

    public EmailDetailPresenterImpl(EmailContract.EmailData data) {
        mData = data;
    }

    @Override
    public void attachView(EmailContract.EmailDetailView view) {
        mView = view;
    }

    @Override
    public void detachView(EmailContract.EmailDetailView view) {
        // Only the view that is currently attached can detach, so a stale view's onDestroy cannot
        // clear a newer one.
        if (mView == view) {
            mView = null;
            dispose();
        }
    }

    @Override
    public void fetchMail(String id) {
        addDisposable(mData.getMail(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Mail>() {
                    @Override
                    public void accept(Mail mail) throws Exception {
                        // Stored before the view check, so getMail returns the mail even if the
                        // result lands while no view is attached.
                        mMail = mail;
                        if (mView != null) {
                            mView.onFetchMailSuccess(mail);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (mView != null) {
                            mView.onFetchMailError(throwable);
                        }
                    }
                }));
    }

    @Override
    public Mail getMail() {
        return mMail;
    }

    @Override
    public void setEmailReadStatus(final Mail email, final boolean read) {
        // The view is told the requested read flag, not a value read back from the emitted Mail.
        addDisposable(mData.setMailStatus(email, read)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Mail>() {
                    @Override
                    public void accept(Mail mail) throws Exception {
                        if (mView != null) {
                            mView.onChangeMailStatusSuccess(mail, read);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (mView != null) {
                            mView.onChangeMailStatusError(throwable);
                        }
                    }
                }));
    }
}
