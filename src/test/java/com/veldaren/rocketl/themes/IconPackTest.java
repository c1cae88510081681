/*
 * Builds an icon pack with the aapt tool, installs it and two apps through Robolectric's package
 * manager, then drives IconPackChooserActivity and ThemeLauncherManager and checks the colour of
 * each app's icon bitmap. installPack has to run before any chooser is built, because the pack is
 * found through its THEMES resolve entry and its drawables through the Resources registered for
 * its package. The two AppInfo objects are handed to the launcher through LauncherApp.appInfoList,
 * so applied icons land on the same objects the asserts read. Native graphics mode makes getPixel
 * return the colours actually drawn.
 */
package com.veldaren.rocketl.themes;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.veldaren.rocketl.ExtrasTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Icon packs: an installed pack (built here with aapt, as the build builds the app's resources)
 * is listed and applied to the launcher's apps, for all of them or for one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest {

    /**
     * Package of the generated pack; the manifest, the Resources key and the ResolveInfo all use
     * it, so they must agree for the pack's drawables to be found.
     */
    private static final String PACK = "com.example.iconpack";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packsAreListedAndAppliedToAllAppsOrToOne() throws Exception {
        server();
        installPack();
        AppInfo calc = installApp("com.example.calc", "Calc", Color.BLUE);
        AppInfo notes = installApp("com.example.notes", "Notes", Color.GREEN);
        ((LauncherApp) app).appInfoList = new ArrayList<>(Arrays.asList(calc, notes));

        // The all-apps chooser: row 0 is the default-icon entry and row 1 the one installed pack,
        // hence two rows.
        RecyclerView packs = packs(null);
        assertEquals(2, packs.getChildCount());
        assertEquals("Red Pack", ((TextView) packs.getChildAt(1).findViewById(R.id.icon_pack_name_tv)).getText().toString());
        confirm(packs, 1);
        assertEquals("Red Pack icons applied", ShadowToast.getTextOfLatestToast());
        // One pixel is enough since each icon is a flat colour; calc is mapped by the pack's
        // appfilter, while notes is not and keeps its green.
        assertEquals(Color.RED, calc.iconBitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, notes.iconBitmap.getPixel(0, 0));

        // one app back to its own icon
        packs = packs("com.example.calc");
        assertEquals(2, packs.getChildCount());
        // Row 0 is the default entry, which restores the blue that installApp gave calc.
        confirm(packs, 0);
        assertEquals("Default icon applied to Calc", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, calc.iconBitmap.getPixel(0, 0));

        // for one app only the packs that have its icon are offered
        packs = packs("com.example.notes");
        // The pack's appfilter has no entry for com.example.notes, so only the default row is
        // left.
        assertEquals(1, packs.getChildCount());
        assertEquals("Icons for Notes", ((Toolbar) ((View) packs.getParent()).findViewById(R.id.icon_pack_toolbar)).getTitle().toString());

        // the launcher's APPLY_ICON_PACK intent applies a pack by package, to all apps again
        assertEquals("Red Pack", ThemeLauncherManager.getInstance().applyIconPackIfFound(app, PACK).name);
        // calc was blue after the reset above, so red here shows the pack was applied again.
        assertEquals(Color.RED, calc.iconBitmap.getPixel(0, 0));
        assertNull(ThemeLauncherManager.getInstance().applyIconPackIfFound(app, "com.example.none"));
    }

    /** The chooser's list, for all apps or (with a package) for one. */
    private RecyclerView packs(String targetPackage) {
        Intent intent = targetPackage == null ? new Intent(app, IconPackChooserActivity.class) : IconPackChooserActivity.changePackageIcon(app, targetPackage);
        // setup() takes the activity through create, start and resume, so the RecyclerView has
        // laid-out rows for getChildCount to count.
        return (RecyclerView) Robolectric.buildActivity(IconPackChooserActivity.class, intent).setup().get().findViewById(R.id.icon_pack_rv);
    }

    private static void confirm(RecyclerView packs, int row) {
        packs.getChildAt(row).performClick();
        // The row click opens a confirmation dialog; idling first lets it show before ShadowDialog
        // is asked for the latest one.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ApplicationInfo install(String pkg, String label) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = pkg;
        // ApplicationInfo.loadLabel returns nonLocalizedLabel without needing resources; for the
        // pack this gives the "Red Pack" name seen in the list and the toast.
        installed.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(installed);
        return installed.applicationInfo;
    }

    private AppInfo installApp(String pkg, String label, int iconColor) {
        install(pkg, label);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // Both the activity icon and the application icon get the colour, so whichever the
        // launcher loads as the default yields it.
        shadowOf(app.getPackageManager()).addActivityIcon(main, new ColorDrawable(iconColor));
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(iconColor));
        AppInfo info = new AppInfo();
        info.title = label;
        // This component, com.example.calc/com.example.calc.Main, is exactly the ComponentInfo
        // named in the pack's appfilter, which is how calc gets matched.
        info.intent = new Intent(Intent.ACTION_MAIN).setComponent(main);
        return info;
    }

    /** Builds and installs a theme app whose appfilter gives com.example.calc a red icon. */
    private void installPack() throws Exception {
        File dir = Files.createTempDirectory("iconpack").toFile();
        write(dir, "AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACK + "\"><application/></manifest>");
        write(dir, "res/xml/appfilter.xml", "<resources><item component=\"ComponentInfo{com.example.calc/com.example.calc.Main}\" drawable=\"calc\"/></resources>");
        write(dir, "res/drawable/calc.xml", "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#FF0000\"/><size android:width=\"8px\" android:height=\"8px\"/></shape>");
        String apk = new File(dir, "pack.apk").getPath();
        // A non-zero exit from aapt, such as a missing tool or framework-res, fails the test here
        // rather than later as a missing pack.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk).inheritIO().start().waitFor());
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk);
        // Resources over the built apk, keyed by the pack's package, so the launcher can load
        // appfilter and the calc drawable from it.
        ShadowPackageManager.resources.put(PACK, new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()));
        ResolveInfo theme = new ResolveInfo();
        theme.activityInfo = new ActivityInfo();
        theme.activityInfo.packageName = PACK;
        theme.activityInfo.name = PACK + ".Theme";
        theme.activityInfo.applicationInfo = install(PACK, "Red Pack");
        // This resolve entry for the THEMES action, together with the Resources above, is how the
        // pack comes to be offered in the chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), theme);
    }

    private static void write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
