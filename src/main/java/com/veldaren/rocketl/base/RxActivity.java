/*
 * Base activity that gathers Rx subscriptions in one CompositeDisposable and disposes them
 * together in onDestroy.
 */
package com.veldaren.rocketl.base;

import android.app.Activity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class RxActivity extends Activity {
    public static final String TAG = RxActivity.class.getSimpleName();

    CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * A disposed container is replaced first, because adding to a disposed CompositeDisposable
     * disposes the new item at once.
     */
    public void addDisposable(Disposable disposable) {
        if (disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }
}
