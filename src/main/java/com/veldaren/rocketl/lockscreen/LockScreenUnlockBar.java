package com.veldaren.rocketl.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Slide-to-unlock bar: its child (the handle) starts in the middle and follows the finger; let go
 * near the left or right end, it unlocks through that side's listener, otherwise it slides back.
 */
public class LockScreenUnlockBar extends FrameLayout {

    private OnUnlockListener onUnlockListenerLeft;
    private OnUnlockListener onUnlockListenerRight;
    private float downX;

    public interface OnUnlockListener {
        void onUnlock();
    }

    public LockScreenUnlockBar(Context context) {
        super(context);
    }

    public LockScreenUnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnUnlockListenerLeft(OnUnlockListener onUnlockListenerLeft) {
        this.onUnlockListenerLeft = onUnlockListenerLeft;
    }

    public void setOnUnlockListenerRight(OnUnlockListener onUnlockListenerRight) {
        this.onUnlockListenerRight = onUnlockListenerRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View handle = getChildAt(0);
        // The handle may travel until its edge meets the bar's edge.
        float range = handle == null ? getWidth() / 2f : (getWidth() - handle.getWidth()) / 2f;
        float offset = Math.max(-range, Math.min(range, event.getX() - downX));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handle != null) {
                    handle.setTranslationX(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (handle != null) {
                    handle.animate().translationX(0).setDuration(200).start();
                }
                // Three quarters of the way to an end counts as reaching it.
                if (event.getAction() == MotionEvent.ACTION_UP && range > 0 && Math.abs(offset) >= range * 0.75f) {
                    OnUnlockListener listener = offset < 0 ? onUnlockListenerLeft : onUnlockListenerRight;
                    if (listener != null) {
                        listener.onUnlock();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
