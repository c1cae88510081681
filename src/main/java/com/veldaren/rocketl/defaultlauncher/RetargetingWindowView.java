/*
 * Overlay content for the retargeting prompt. It inflates view_retargeting_window and fills the
 * title, message and button, inserting the app name into the message and button texts. A button
 * tap logs an event and opens MainLauncher with action_set_default_launcher, the same action that
 * DefaultLauncherService's notification uses. Like DefaultWindowView, it always measures to the
 * full display width.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xdev.messenger.plus.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertService;

public class RetargetingWindowView extends FrameLayout implements WindowAlertService.OnWindowAlertDragListener {

    ImageView bgImageView;
    Button button;
    TextView titleTv;
    TextView descriptionTv;

    public RetargetingWindowView(Context context) {
        super(context);
        init(context);
    }

    void init(final Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_retargeting_window, this, true);
        bgImageView = (ImageView) v.findViewById(R.id.gif_bg_iv);
        titleTv = (TextView) v.findViewById(R.id.default_retarget_title_tv);
        descriptionTv = (TextView) v.findViewById(R.id.default_retarget_message_tv);
        button = (Button) v.findViewById(R.id.default_retarget_button);

        titleTv.setText(R.string.title_default_retarget);
        // The message resource is a format pattern. The app name fills its first placeholder, and
        // the button text is filled the same way.
        descriptionTv.setText(String.format(context.getString(R.string.msg_default_retarget), context.getString(R.string.app_name)));
        button.setText(String.format(context.getString(R.string.button_default_retarget), context.getString(R.string.app_name)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("default_retarget_button_tapped", getContext());
                // The intent is built from the view's context but started through the application.
                // NEW_TASK is needed because the application context is not an activity.
                Intent intent = new Intent(v.getContext(), MainLauncher.class);
                intent.setAction("action_set_default_launcher");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LauncherApp.application.startActivity(intent);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Forces the width to exactly the display width and keeps the parent's height spec.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onAlertDismissed(WindowAlert alert) {

    }

    @Override
    public void onAlertSticked(WindowAlert alert, int gravity) {

    }
}
