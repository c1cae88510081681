/*
 * Draws a drag-to-dismiss target for floating alerts and tracks whether a dragged alert is over
 * it. onWindowAlertDragged reveals the zone at the start of a drag. onWindowAlertMoved updates the
 * highlight and Status on each move, and onWindowAlertUp hides the zone on release and reports
 * whether the finger ended inside the target. Status records whether the alert is inside the zone,
 * outside it, or not being dragged.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xdev.messenger.plus.R;

public class WindowAlertDismissView extends FrameLayout {
    FrameLayout dismissContainer;
    FrameLayout dismissZone;
    ImageView zoneCenterIndicator;
    Rect dismissRect = new Rect();
    Rect alertRect = new Rect();
    /**
     * NONE while idle, OUT_OF_ZONE once a drag reveals the zone; the in and out transitions drive
     * the one-time highlight effects.
     */
    Status status = Status.NONE;

    public WindowAlertDismissView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // Inflating with attachToRoot true returns the root it attached to, so dismissContainer is
        // this view itself.
        dismissContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_window_alert_dismiss, this, true);
        dismissZone = (FrameLayout) dismissContainer.findViewById(R.id.float_dismiss_zone);
        zoneCenterIndicator = (ImageView) dismissZone.findViewById(R.id.float_dismiss_iv);
        dismissZone.setVisibility(View.INVISIBLE);

    }

    void onWindowAlertDragged(MotionEvent motionEvent, WindowAlert windowAlert) {
        // Only the first drag event of a gesture reveals the zone; later calls change nothing
        // until onWindowAlertUp hides it again.
        if(dismissZone.getVisibility() != View.VISIBLE) {
            dismissZone.setVisibility(View.VISIBLE);
            status = Status.OUT_OF_ZONE;
        }
    }

    boolean onWindowAlertMoved(MotionEvent motionEvent, WindowAlert windowAlert) {
        // Compares the target icon's on-screen rectangle with one built from the alert's stored
        // position and its parent's size. For example, an icon at (500, 1800, 600, 1900) and a
        // 200x100 alert at (450, 1750) give (450, 1750, 650, 1850). These overlap, so the zone
        // lights up.
        zoneCenterIndicator.getGlobalVisibleRect(dismissRect);

        View alertParent = (View) windowAlert.getView().getParent();

        int x = windowAlert.getPosX();
        int y = windowAlert.getPosY();

        alertRect.set(x,y, x + alertParent.getWidth(), y + alertParent.getHeight());

        Log.d("WindowAlertDismissView", "Checking if " + dismissRect.toShortString() + "intersects: " + alertRect.toShortString());

        boolean intersects = dismissRect.contains(alertRect) || dismissRect.intersects(alertRect.left, alertRect.top, alertRect.right, alertRect.bottom );

        if(intersects) {
            // The effects run only on the move into the zone, so haptic feedback fires once per
            // entry rather than on every move event.
            if (status != Status.IN_ZONE) {
                zoneCenterIndicator.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                zoneCenterIndicator.animate().scaleX(2f).scaleY(2f).setDuration(100).start();
                zoneCenterIndicator.setScaleY(2f);
                alertParent.animate().scaleX(0.7f).scaleY(0.7f).setDuration(100).start();
                zoneCenterIndicator.getDrawable().setTintMode(PorterDuff.Mode.LIGHTEN);
                zoneCenterIndicator.getDrawable().setTint(Color.RED);
                status = Status.IN_ZONE;
            }
        } else {
            // Leaving the zone restores both scales to 1 and clears the red tint; moves that stay
            // outside do nothing.
            if (status == Status.IN_ZONE) {
                zoneCenterIndicator.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                alertParent.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                zoneCenterIndicator.getDrawable().setTintList(null);
                status = Status.OUT_OF_ZONE;
            }
        }

        return false;
    }

    boolean onWindowAlertUp(MotionEvent motionEvent, WindowAlert windowAlert) {
        dismissZone.setVisibility(View.INVISIBLE);
        View alertParent = (View) windowAlert.getView().getParent();
        alertParent.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        status = Status.NONE;
        // Dismissal depends on the raw finger position, not the alert's rectangle. It is tested
        // against dismissRect as last measured in onWindowAlertMoved. If no move happened,
        // dismissRect is still empty and the result is false.
        return dismissRect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
    }

    enum Status {
        IN_ZONE,
        OUT_OF_ZONE,
        NONE
    }
}
