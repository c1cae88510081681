/*
 * Runs the overlay windows as a bound Android service: onCreate adds one full-screen dismiss
 * layer, and addOverlay gives each alert its own small window wrapped in a FrameLayout. When an
 * alert is draggable, its touch listener moves that window with the finger and passes move and
 * release events to the dismiss view. On release, the alert is either removed through removeAlert
 * or snapped to the nearer screen edge. Any drag listener set through setOnWindowAlertDragListener
 * is then told the outcome. All alerts share the windowManager, dismissView, listener and
 * gestureDetector fields.
 */
package com.veldaren.rocketl.windowalert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;

public class WindowAlertService extends Service {

    /**
     * The same binder goes to every client, and its getService returns this service object itself.
     */
    IBinder mWindowAlertBinder = new WindowAlertBinder();
    /**
     * Created once in onCreate. Touch listeners forward move and release events to it and ask it
     * on release whether the alert is dismissed.
     */
    WindowAlertDismissView dismissView;
    WindowManager windowManager;
    OnWindowAlertDragListener onWindowAlertDragListener;
    GestureDetector gestureDetector;


    /**
     * Both callbacks come from the touch listener after a release: onAlertDismissed after
     * removeAlert, and onAlertSticked with Gravity.LEFT or Gravity.RIGHT before the snap animation
     * starts.
     */
    public interface OnWindowAlertDragListener{
        void onAlertDismissed(WindowAlert alert);
        void onAlertSticked(WindowAlert alert, int gravity);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mWindowAlertBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any client gets the binder, so the dismiss view exists before the first
        // addOverlay.
        addDismissOverlay();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void addDismissOverlay(){

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // Full screen and FLAG_NOT_TOUCHABLE, so touches fall through to whatever lies below and
        // the view sees only the events the alert listeners forward to it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        dismissView = new WindowAlertDismissView(this);
        try {
            // If the window cannot be added, the error is printed and the service still starts,
            // with dismissView set but not attached.
            windowManager.addView(dismissView, layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    void addOverlay(final WindowAlert alert){

        // A new detector is made for each added alert and stored in the shared field that the
        // touch listeners read.
        gestureDetector = new GestureDetector(getApplicationContext(),new WindowAlertGestureListener());

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // FLAG_NOT_TOUCH_MODAL sends touches outside the alert window to the windows behind it,
        // while FLAG_WATCH_OUTSIDE_TOUCH still reports them to it as ACTION_OUTSIDE.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.x = 0;
        layoutParams.y = alert.getPosY();
        // With LEFT|TOP gravity, x and y count pixels from the left and top edges of the screen.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Only draggable alerts get this listener, so taps on other alerts never reach the gesture
        // detector.
        if(alert.isDraggable) {
            alert.getView().setOnTouchListener(new View.OnTouchListener() {
                // These fields are set on ACTION_DOWN and kept for the rest of the gesture.
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    float touchX = event.getRawX();
                    float touchY = event.getRawY();

                    boolean isDragging = false;
                    // Example: a down at (200,500) and a touch now at (260,610) gives 110 on y, so
                    // isDragging starts true. The value stays in effect on a non-dismissing
                    // release and for the onWindowAlertDragged check on a move.
                    if (Math.abs(initialTouchX - touchX) >= 100 || Math.abs(initialTouchY - touchY) >= 100) {
                        isDragging = true;
                    }

                    final FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams)v.getLayoutParams();

                    // The detector sees each event first; when it reports the event handled, the
                    // switch is skipped and the event is consumed.
                    if(gestureDetector.onTouchEvent(event)){

                        isDragging =true;

                    }else {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                initialX = alert.getPosX();
                                initialY = alert.getPosY();

                                initialTouchX = touchX;
                                initialTouchY = touchY;

                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                                // Clears the edge offset from the previous snap, so the drag
                                // follows the window position. The window takes the alert's x,
                                // which a new alert holds only as translation.
                                layoutParams.x = initialX;
                                windowManager.updateViewLayout((View) v.getParent(), layoutParams);
                                v.setTranslationY(0);
                                v.setTranslationX(0);
                                isDragging = true;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:

                                // The dismiss view decides from the release event whether the
                                // alert was dropped to be dismissed.
                                if (dismissView.onWindowAlertUp(event, alert)) {
                                    removeAlert(alert);
                                    if (onWindowAlertDragListener != null) {
                                        onWindowAlertDragListener.onAlertDismissed(alert);
                                    }
                                    isDragging = true;
                                } else {

                                    // snap the alert to the nearer screen edge
                                    int startX = layoutParams.x;
                                    // The left snap puts the window 50 px past the left edge.
                                    int endX = -50;
                                    int gravity = Gravity.LEFT;

                                    int dismissWidth = dismissView.getRight();

                                    // Since startX equals layoutParams.x, this tests 2x >= width.
                                    // Example: width 1080 and x 600 gives 600 >= 480, so the alert
                                    // snaps right; a 400 px view gives endX 1080-400+50 = 730.
                                    if ((layoutParams.x) >= (dismissWidth - startX)) {
                                        endX = (dismissWidth - v.getWidth()) + 50;
                                        gravity = Gravity.RIGHT;
                                    }
                                    if (onWindowAlertDragListener != null) {
                                        onWindowAlertDragListener.onAlertSticked(alert, gravity);
                                    }

                                    final int finalEndX = endX;

                                    // The stored position already holds the final x before the
                                    // animation runs.
                                    alert.setPosition(endX, layoutParams.y);

                                    ValueAnimator valueAnimator = ValueAnimator.ofInt(startX, endX);
                                    valueAnimator.setDuration(400);

                                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            layoutParams.x = (int) animation.getAnimatedValue();
                                            View parentView = (View) v.getParent();
                                            // The alert may be removed while the 400 ms animation
                                            // runs, so detached windows are not updated.
                                            if (parentView.isAttachedToWindow()) {
                                                windowManager.updateViewLayout(parentView, layoutParams);
                                            }
                                        }
                                    });

                                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            // After the slide, the view moves a further 50 px
                                            // outward, keeping the same side the snap chose.
                                            int translationX = finalEndX > 0 ? 50 : -50;
                                            v.animate().translationX(translationX).setDuration(250).start();
                                        }
                                    });

                                    valueAnimator.start();

                                }

                                break;
                            case MotionEvent.ACTION_MOVE:
                                // onWindowAlertDragged is called only after the 100 px threshold,
                                // while onWindowAlertMoved is called on every move.
                                if (isDragging) dismissView.onWindowAlertDragged(event, alert);
                                dismissView.onWindowAlertMoved(event, alert);
                                if (alert.isDraggable()) {
                                    // Example: initialX 0 with the finger going from x 300 to 420
                                    // gives posX 120.
                                    int posX = initialX + (int) (touchX - initialTouchX);
                                    int posY = initialY + (int) (touchY - initialTouchY);
                                    layoutParams.x = posX;
                                    layoutParams.y = posY;
                                    alert.setPosition(posX, posY);
                                    windowManager.updateViewLayout((View) v.getParent(), layoutParams);
                                }
                                isDragging = true;
                                break;
                            default:
                                // Other actions, such as ACTION_OUTSIDE, return false so they are
                                // not consumed.
                                isDragging = false;
                                break;
                        }
                    }

                    return isDragging;
                }
            });
        }


        // The container is the window's root view, which is why the touch code and removeAlert
        // reach the window through getParent().
        FrameLayout alertContainer = new FrameLayout(getApplicationContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        alertContainer.addView(alert.getView(),lp);

        // The window x stays 0, so the alert's horizontal start comes only from this translation.
        alert.getView().setTranslationX(alert.getPosX());


        try {
            // The container starts transparent and fades in over 450 ms once added.
            alertContainer.setAlpha(0f);
            windowManager.addView(alertContainer,layoutParams);
            alertContainer.animate().setDuration(450).alpha(1f).start();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The view work is posted to the main looper. The parent is read before posting.
     */
    public void removeAlert(WindowAlert alert){

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // The parent is read on the calling thread and must still be the container window when the
        // post runs.
        final View remove =  (View)alert.getView().getParent();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    remove.animate().alpha(0f).setDuration(450).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // A second removal of the same alert finds the container detached and
                            // skips removeView.
                            if(windowManager!=null && remove!=null && remove.isAttachedToWindow()){
                                windowManager.removeView(remove);
                            }
                        }
                    }).start();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    public void setOnWindowAlertDragListener(OnWindowAlertDragListener onWindowAlertDragListener){
        this.onWindowAlertDragListener = onWindowAlertDragListener;
    }


    /**
     * getService hands back the service object directly, so a client must run in the same process
     * as the service.
     */
    public class WindowAlertBinder extends Binder{
        WindowAlertService getService(){
            return WindowAlertService.this;
        }
    }


    class WindowAlertGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onSingleTapUp(MotionEvent e) {


            // A tap logs an event, collapses system dialogs such as the notification shade, and
            // opens MainLauncher with the inbox action.
            Utils.trackEvent("window_overlay_clicked",getApplicationContext());

            Intent closeNotifs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeNotifs);

            Intent inboxIntent = new Intent(LauncherApp.application, MainLauncher.class);
            inboxIntent.setAction("com.xdev.messenger.plus.action.VIEW_INBOX");
            inboxIntent.putExtra("event", "inbox_notification_tapped");
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context, and
            // NO_HISTORY keeps the activity off the back stack.
            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(inboxIntent);

            return super.onSingleTapUp(e);
        }
    }


}
