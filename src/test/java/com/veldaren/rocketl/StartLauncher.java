/*
 * Runs the launcher end to end under Robolectric on a 360x640 dp xhdpi screen with native
 * graphics. It registers four launchable activities with the shadow package manager and builds
 * MainLauncher through create, start and resume. It then runs the main looper until the launcher
 * view is visible, prints the StandInServer URL, the titles LauncherApp holds and the launcher's
 * right-swipe pages, and draws the window into a PNG. Registering the activities comes first, so
 * they are already present when MainLauncher is created.
 */
package com.veldaren.rocketl;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program (the README's start command; not a *Test class, so the normal test run
 * leaves it out): the stand-in server, then LauncherApp (as TestLauncherApp, which starts the
 * server and sets server_url first) and MainLauncher created by the host. Prints what the home
 * screen shows and writes a screenshot to target/launcher-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        // a few apps on the host device besides this one
        String[][] apps = {{"com.android.chrome", "Chrome"}, {"com.whatsapp", "WhatsApp"},
                {"com.google.android.apps.maps", "Maps"}, {"com.spotify.music", "Spotify"}};
        for (String[] app : apps) {
            // The component is the package name plus ".Main"; for example, package a.b gives
            // a.b.Main.
            ComponentName main = new ComponentName(app[0], app[0] + ".Main");
            // The label goes into nonLocalizedLabel, so the activity needs no string resource to
            // show a title.
            ActivityInfo activity = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            activity.nonLocalizedLabel = app[1];
            // The MAIN action with the LAUNCHER category is the pair a launcher-category intent
            // query matches, so without it the activity is not listed as an app.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }

        MainLauncher launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        View home = launcher.findViewById(R.id.launcher);
        // Waits up to 20 s of real time, sleeping between idles so background threads can post to
        // the paused main looper; if the view never becomes visible, the loop just ends and the
        // run carries on.
        long end = System.currentTimeMillis() + 20000;
        while (home.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more simulated second lets delayed posts run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        System.out.println("Stand-in server: " + StandInServer.start().url());
        System.out.println("Home screen apps:");
        // The cast holds because Robolectric runs TestLauncherApp, a LauncherApp subclass, as the
        // application.
        for (AppInfo app : ((LauncherApp) launcher.getApplication()).appInfoList) {
            System.out.println("  " + app.title);
        }
        System.out.println("Pages left of the home page:");
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            System.out.println("  " + page.getCustomScreenId() + " " + page.getType());
        }

        View decor = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory is not there.
        File png = new File("target/launcher-home.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
