package com.veldaren.rocketl.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of presenters that keep their Rx subscriptions until dispose, as RxActivity does.
 */
public class RxPresenter {

    CompositeDisposable disposables = new CompositeDisposable();

    public void addDisposable(Disposable disposable) {
        // A disposed composite disposes anything added to it at once, so a fresh one is made.
        if (disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    public void dispose() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }
}
