/*
 * Listens for the system's close-system-dialogs broadcast. When its reason is the home key and
 * this app is not the current default launcher, it opens a WindowAlertManager transaction that
 * shows an overlay. Once the manager is ready, either the default-setting steps are shown, or,
 * when willShowChooser is false, a retargeting overlay may be shown and the home press is counted.
 * startWatch and stopWatch register and unregister one receiver on the given context, so they must
 * be paired. Unregistering a receiver that is not registered throws IllegalArgumentException.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

public class HomeWatcher {
    /**
     * context对象
     */
    private Context mContext;
    /**
     * 意图过滤器
     */
    private IntentFilter mFilter;
    /**
     * 广播接收者
     */
    private HomeWatcher.InnerRecevier mRecevier;

    public HomeWatcher(Context context) {
        mContext = context;
        // Matches only ACTION_CLOSE_SYSTEM_DIALOGS, which carries a "reason" extra naming what
        // closed the dialogs.
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mRecevier = new HomeWatcher.InnerRecevier();
    }

    /**
     * 开始监听,注册广播
     */
    public void startWatch() {
        if (mRecevier != null) {
            mContext.registerReceiver(mRecevier, mFilter);
        }
    }

    /**
     * Stops listening: unregisters the receiver that startWatch registered.
     */
    public void stopWatch() {
        if (mRecevier != null) {
            mContext.unregisterReceiver(mRecevier);
        }
    }

    class InnerRecevier extends BroadcastReceiver {
        /**
         * 系统消息的关键key
         */
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        /**
         * 点击了最近应用键，得到的关键值
         */
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        /**
         * 点击了home键，得到的关键值
         */
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only this action, so the check passes for every delivered
            // broadcast.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                //获取现在放在前台的reason值
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts without a reason extra are ignored.
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    // Lowercasing lets any capitalisation of the home key reason match.
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason.toLowerCase())) {
                        boolean currentDefault = DefaultLauncher.getCurrentDefault(context);
                        if(!currentDefault) {
                            final WindowAlertManager manager = WindowAlertManager.getInstance();
                            manager.beginTransaction(new WindowAlertManager.WindowAlertTransaction() {
                                @Override
                                public void onReady() {
                                    // Display default steps one time
                                    if(DefaultLauncher.willShowChooser(LauncherApp.application)) {
                                        Utils.trackEvent("default_overlay_instructions_shown", LauncherApp.application);
                                        DefaultLauncher.showDefaultSteps(LauncherApp.application);
                                    } else {
                                        // Display a retargeting view every time
                                        if(DefaultLauncher.showDefaultRetargeting()) {
                                            Utils.trackEvent("default_overlay_retarget_shown", LauncherApp.application);
                                            DefaultLauncher.clearHomePresses();
                                            // The alert is looked up by its id first, so a second
                                            // one is not added while the manager still holds one.
                                            WindowAlert retargetingView = manager.getAlert("retargeting_window_view_overlay");
                                            if (retargetingView == null) {
                                                retargetingView = new WindowAlert.Builder(context, "retargeting_window_view_overlay")
                                                        .setDismissable(true)
                                                        .setOptional(false)
                                                        .setDraggable(true)
                                                        .setDuration(5000)
                                                        .setDismissable(false)
                                                        .setDraggable(false)
                                                        .setPosition(0,0)
                                                        .setView(new RetargetingWindowView(context))
                                                        .build();
                                                manager.addAlert(retargetingView);
                                            }
                                        }
                                        // Runs whether or not the retargeting view was shown.
                                        // After clearHomePresses, this press is therefore recorded
                                        // again as the first.
                                        DefaultLauncher.homePressed();
                                    }
                                }

                                @Override
                                public void onError(Throwable error) {
                                }
                            });
                        } // if(!currentDefault)
                    }
                }
            }
        }
    }
}
