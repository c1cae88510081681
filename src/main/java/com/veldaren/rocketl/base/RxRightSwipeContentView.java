/*
 * Base for right-swipe content views that pass their Rx subscriptions to the hosting RxActivity,
 * so they are disposed in that activity's onDestroy.
 */
package com.veldaren.rocketl.base;

import android.content.Context;
import android.util.Log;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import io.reactivex.disposables.Disposable;

public abstract class RxRightSwipeContentView extends RightSwipeContentView {
    public static final String TAG = RxRightSwipeContentView.class.getSimpleName();

    public RxRightSwipeContentView(Context context) {
        super(context);
    }

    /**
     * Works only when the view's context is itself an RxActivity; otherwise the disposable is just
     * logged about, not kept or disposed here.
     */
    public void addDisposable(Disposable disposable) {
        Context context = getContext();
        if (context instanceof RxActivity) {
            ((RxActivity) context).addDisposable(disposable);
        } else {
            Log.d(TAG, "RxRightSwipeContentView should be children of a RxActivity's view tree");
        }
    }
}
