package com.veldaren.rocketl.lockscreen;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldaren.rocketl.search.SearchActivity;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen: the service shows it when the screen goes off; it sits over the keyguard,
 * holds back and volume keys, opens search from its search bar and goes on a slide to either end.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void screenOffShowsTheLockScreenWhichHoldsKeysAndUnlocksBySlideOrSearch() {
        StandInServer server = server();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        lock.onBackPressed();
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(lock.isFinishing());
        slide(lock.findViewById(R.id.unlock), 0.3f);
        assertFalse(lock.isFinishing());
        slide(lock.findViewById(R.id.unlock), -1);
        assertTrue(lock.isFinishing());

        // the screen-on broadcast shows it too; it also unlocks at the left end
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        lock = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        slide(lock.findViewById(R.id.unlock), 1);
        assertTrue(lock.isFinishing());

        // the search bar opens search and leaves the lock screen
        lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        lock.findViewById(R.id.lockscreen_search).performClick();
        assertTrue(lock.isFinishing());
        assertEquals(SearchActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        awaitEvent(server, "lockscreen_search_bar_clicked");

        // the lock screen setting off stops the service: no more lock screens
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Drags the unlock bar's handle from the middle {@code part} of the way to the left end (negative: right). */
    private static void slide(View bar, float part) {
        float middle = bar.getWidth() / 2f;
        touch(bar, middle, 10, middle - part * (bar.getWidth() - ((ViewGroup) bar).getChildAt(0).getWidth()) / 2f, 10);
    }
}
