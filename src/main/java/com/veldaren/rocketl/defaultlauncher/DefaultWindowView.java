/*
 * Full-width overlay content that inflates view_default_window into itself. It takes the window
 * alert service's drag callbacks but does nothing on dismiss or stick.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xdev.messenger.plus.R;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertService;

public class DefaultWindowView extends FrameLayout implements WindowAlertService.OnWindowAlertDragListener {
    public DefaultWindowView(Context context) {
        super(context);
        init(context);
    }


    void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_default_window, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Only the width is replaced. For example, a display 1080 px wide makes this view exactly
        // 1080 px wide whatever the window offers, while the height spec passes through unchanged.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private WindowManager getWindowManager(){
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onAlertDismissed(WindowAlert alert) {

    }

    @Override
    public void onAlertSticked(WindowAlert alert, int gravity) {

    }
}
