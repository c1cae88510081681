/*
 * Describes one floating alert: its content view, screen position, display duration, and whether
 * it may be dragged, dismissed or treated as optional. Alerts are made only through Builder.
 * Builder checks that a view was given, copies its own settings over the field defaults and
 * returns the alert, and setPosition can move the alert afterwards.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.view.View;

public class WindowAlert {
    String id;
    private View view;
    private int posX = 0;
    /**
     * Build replaces these defaults, so an alert built without calling Builder.setPosition starts
     * at (0, 0) from the builder's values, not at y 500.
     */
    private int posY = 500;
    private boolean isOptional = true;
    int duration = -1;
    boolean isDismissable = true;
    boolean isDraggable = true;
    View.OnClickListener onClickListener;


    /**
     * Private so that only Builder creates alerts; a null id is rejected here, which is how build
     * reports a missing id.
     */
    private WindowAlert(String id) {
        if (id == null)
            throw new IllegalArgumentException("WindowAlert id cannot be null");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public View getView() {
        return view;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * Updates the stored position; the dismiss view reads it through getPosX and getPosY while the
     * alert is dragged.
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public boolean isOptional() {
        return isOptional;
    }



    public static class Builder {
        String id;
        View view;
        Context context;
        View.OnClickListener onClickListener;
        int x = 0;
        int y = 0;
        int duration = -1;
        /**
         * Builder defaults differ from the field defaults: a built alert is not dismissable unless
         * setDismissable(true) is called.
         */
        boolean dismissable = false;
        boolean draggable = true;
        boolean optional = true;

        public Builder(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setDuration(int durationMillis) {
            this.duration = durationMillis;
            return this;
        }


        public Builder setDismissable(boolean canBeDismissed) {
            this.dismissable = canBeDismissed;
            return this;
        }

        public Builder setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }

        public Builder setOptional(boolean isOptional) {
            this.optional = isOptional;
            return this;
        }

        public WindowAlert build() {

            // The view is checked before the id, so a builder missing both fails with the view
            // message.
            if (view == null)
                throw new IllegalArgumentException("View cannot be null for Window Alert");

            WindowAlert windowAlert = new WindowAlert(id);

            windowAlert.view = view;
            windowAlert.posX = x;
            windowAlert.posY = y;
            windowAlert.duration = duration;
            windowAlert.onClickListener = onClickListener;
            windowAlert.isDismissable = dismissable;
            windowAlert.isDraggable = draggable;
            windowAlert.isOptional = optional;

            return windowAlert;
        }
    }
}
