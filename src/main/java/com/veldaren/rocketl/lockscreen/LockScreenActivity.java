/*
 * Shows a full-screen lock screen that the user leaves by dragging the unlock bar either way, or
 * by tapping the search bar, which opens search instead. While shown, it keeps the screen on,
 * hides the system bars and swallows the back key and a fixed set of keys. It also starts itself
 * again when the user heads elsewhere. Whenever it loses focus or bar visibility changes, it
 * broadcasts a request to close system dialogs. onCreate wires the listeners, and
 * onAttachedToWindow sets the window flags.
 */
package com.veldaren.rocketl.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.xdev.messenger.plus.R;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LockScreenActivity extends Activity implements View.OnSystemUiVisibilityChangeListener, View.OnTouchListener {

    private static final String TAG = LockScreenActivity.class.getSimpleName();
    /**
     * Key codes that dispatchKeyEvent swallows; onCreate copies them into blockedKeys so lookups
     * can use List.contains on boxed Integers.
     */
    private int[] keyEvents = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_HOME};
    /**
     * Stays empty until onCreate fills it, so no key is swallowed before then.
     */
    private final List<Integer> blockedKeys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this stage's time for the Firebase Performance app start trace before any other
        // setup; onStart and onResume do the same for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.lockscreen.LockScreenActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        LockScreenUnlockBar unlock = (LockScreenUnlockBar) findViewById(R.id.unlock);
        // Both unlock directions end the same way: finishing the activity, which uncovers whatever
        // was beneath it.
        unlock.setOnUnlockListenerRight(new LockScreenUnlockBar.OnUnlockListener() {
            @Override
            public void onUnlock() {
               finish();
            }
        });
        unlock.setOnUnlockListenerLeft(new LockScreenUnlockBar.OnUnlockListener() {
            @Override
            public void onUnlock() {
                finish();
            }
        });

        for (int keyEvent : keyEvents) {
            blockedKeys.add(keyEvent);
        }

        final View searchBar = findViewById(R.id.lockscreen_search);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("lockscreen_search_bar_clicked", LockScreenActivity.this);
                // finish comes before startActivity, so the lock screen is gone from the stack and
                // back from search does not return here.
                finish();
                Intent i = new Intent(LockScreenActivity.this, SearchActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        // FLAG_DISMISS_KEYGUARD drops a non-secure system keyguard when this window shows;
        // FLAG_KEEP_SCREEN_ON stops the display timing out while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each constant is a distinct single bit, so adding them gives the same value as a bitwise
        // OR.
        int MY_UI_IMMERSIVE =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE + // window will not resize
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION + // window will not resize when hiding navigation bar
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN + // window will not resize when hiding status bar
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION + // hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN + // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // keep bars hidden after a swipe

        getWindow().getDecorView().setSystemUiVisibility(MY_UI_IMMERSIVE);

        super.onAttachedToWindow();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "Button Press: " + event.getKeyCode());
        // Every key code is logged; returning true marks a blocked key as handled so it never
        // reaches default handling, while any other key goes on to super.
        return (blockedKeys.contains(event.getKeyCode())) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        Intent i = new Intent(getApplicationContext(), LockScreenActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false means the options menu is never shown.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only on losing focus, as happens when the status bar shade opens over the window.
        if (!hasFocus) {
            closeSystemUI();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch still reaches the view's own handling.
        closeSystemUI();
        return false;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        closeSystemUI();
    }

    private void closeSystemUI() {
        // ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close open system windows such as the
        // notification shade and recent-apps view.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.lockscreen.LockScreenActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.lockscreen.LockScreenActivity");
        super.onStart();
    }
}
