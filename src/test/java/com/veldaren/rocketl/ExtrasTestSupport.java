package com.veldaren.rocketl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.veldaren.rocketl.themes.ThemeLauncherManager;
import com.veldaren.rocketl.util.DefaultLauncher;
import com.veldaren.rocketl.windowalert.WindowAlertManager;
import com.veldaren.rocketl.windowalert.WindowAlertService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the launcher-extras tests share: the stand-in server's tracking events, the main looper,
 * which app the Home key resolves to, and the process-wide singletons a new test starts without.
 */
public final class ExtrasTestSupport {

    /** The stand-in server with no events yet, the app pointed at it; fresh singletons. */
    public static StandInServer server() {
        ReflectionHelpers.setStaticField(WindowAlertManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ThemeLauncherManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DefaultLauncher.class, "defaultChecked", false);
        StandInServer server = StandInServer.startFor(RuntimeEnvironment.getApplication());
        server.clearEvents();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s (idling the main looper) until {@code count} events named {@code name} arrived. */
    public static List<Map<String, String>> awaitEvents(StandInServer server, String name, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            List<Map<String, String>> events = server.events(name);
            if (events.size() >= count) {
                return events;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no " + count + " tracking event(s) " + name + " in " + server.events());
        return null;
    }

    public static Map<String, String> awaitEvent(StandInServer server, String name) {
        return awaitEvents(server, name, 1).get(0);
    }

    /**
     * Grants the overlay permission and lets the window-alert manager's bindService reach a
     * created WindowAlertService, as the system would. With {@code running} the manager has
     * bound it already (as the launcher does on resume) and the system lists it as running.
     */
    public static WindowAlertService windowAlertService(boolean running) {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        WindowAlertService service = Robolectric.buildService(WindowAlertService.class).create().get();
        ComponentName name = new ComponentName(app, WindowAlertService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, WindowAlertService.class)));
        if (running) {
            WindowAlertManager.getInstance().beginTransaction(null);
            idle();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        }
        return service;
    }

    /** A finger down at one point, moving (in two steps) to the other and up there. */
    public static void touch(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        if (fromX != toX || fromY != toY) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** The overlay windows on screen. */
    public static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The Home key now opens package {@code pkg}'s home; "android" is the system asking which. */
    public static void homeResolvesTo(String pkg) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = pkg;
        home.activityInfo.name = pkg + ".Home";
        home.isDefault = true;
        // also before the app starts (with a lazy application), so it starts as not the default
        new ShadowPackageManager().setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Collections.singletonList(home));
    }
}
