package com.veldaren.rocketl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as the host starts it: LauncherApp, then MainLauncher, with apps installed
 * through the host's package manager and the tracking stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncherTest {

    private Application app;
    private StandInServer server;
    private MainLauncher launcher;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        server.clearEvents();
        install("com.whatsapp", "WhatsApp");
        install("org.example.notes", "Notes");
    }

    @Test
    public void startShowsInstalledAppsOnTheHomePage() {
        start();
        LauncherApp launcherApp = (LauncherApp) app;
        assertNotNull(launcherApp.mFirebaseRemoteConfig);
        assertEquals(launcherApp, launcherApp.getAppComponent().getContext());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher).getVisibility());
        assertEquals("[Inbox, Notes, WhatsApp]", titles(launcherApp.appInfoList));
        RecyclerView home = (RecyclerView) launcher.findViewById(R.id.home_apps);
        assertEquals(3, home.getAdapter().getItemCount());
        assertEquals("Notes", ((TextView) home.getChildAt(1).findViewById(R.id.search_app_tv)).getText().toString());
    }

    private void start() {
        launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.findViewById(R.id.launcher).getVisibility() == View.VISIBLE;
            }
        });
    }

    private void install(String pkg, String label) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static String titles(List<AppInfo> apps) {
        List<String> titles = new ArrayList<>();
        for (AppInfo info : apps) {
            titles.add(String.valueOf(info.title));
        }
        return titles.toString();
    }

    private List<Map<String, String>> events(final String name, final int count) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.events(name).size() >= count;
            }
        });
        return server.events(name);
    }

    private static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
