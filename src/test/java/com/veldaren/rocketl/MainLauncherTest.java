/*
 * Runs the home-screen activity under Robolectric against apps registered in the shadow package
 * manager and a StandInServer that records reported events. Each test builds a fresh MainLauncher,
 * through start() or its own controller, and waits until the launcher view is visible. It then
 * drives clicks, intents and permission or activity results, and checks the views, the intents the
 * shadows recorded and the events the server received. The helpers share the app, server and
 * launcher fields, so setUp must run first, and launcher must be assigned before page, screenIds
 * or waitForHomeScreen are called.
 */
package com.veldaren.rocketl;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.settings.SettingsMainActivity;
import com.veldaren.rocketl.views.LauncherLoadingDialog;
import com.veldaren.rocketl.windowalert.WindowAlertService;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
    /**
     * Only the first-launch test sets this, because it steps the lifecycle itself and later pauses
     * and resumes the activity.
     */
    private ActivityController<MainLauncher> controller;
    /**
     * The activity under test; every start() replaces it, so later lookups see the newest
     * instance.
     */
    private MainLauncher launcher;

    /**
     * Clears the server's recorded events so that event counts in each test start from zero, then
     * installs two launchable apps before any launcher is built.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        server.clearEvents();
        install("com.whatsapp", "WhatsApp", Intent.CATEGORY_LAUNCHER);
        install("org.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void startShowsTheInstalledAppsAndBindsAddedOnes() {
        start();
        LauncherApp launcherApp = (LauncherApp) app;
        assertNotNull(launcherApp.mFirebaseRemoteConfig);
        // Titles come back sorted: the launcher's own Inbox entry plus the two installed labels.
        assertEquals("[Inbox, Notes, WhatsApp]", titles(launcherApp.appInfoList));
        RecyclerView home = (RecyclerView) launcher.findViewById(R.id.home_apps);
        assertEquals("Notes", ((TextView) home.getChildAt(1).findViewById(R.id.search_app_tv)).getText().toString());
        launcher.findViewById(R.id.qsb_container).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.home_settings).performClick();
        assertEquals(SettingsMainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        install("org.example.maps", "Atlas", Intent.CATEGORY_LAUNCHER);
        // The package-added broadcast makes the app pick up the new package, and the list size is
        // polled until it grows from 3 to 4.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((LauncherApp) app).appInfoList.size() == 4;
            }
        });
        // Atlas sorts first, so each earlier entry shifts down one place, and the home adapter
        // reports the same 4 items.
        assertEquals("[Atlas, Inbox, Notes, WhatsApp]", titles(launcherApp.appInfoList));
        assertEquals(4, home.getAdapter().getItemCount());
    }

    @Test
    public void firstLaunchShowsTheLoadingDialogStoresTheUserAndLaterOpensAreTracked() {
        // Steps the lifecycle without visible(), so the loading dialog can be checked while the
        // home screen is still hidden.
        controller = Robolectric.buildActivity(MainLauncher.class).create().start().postCreate(null).resume();
        launcher = controller.get();
        assertTrue(((DialogFragment) launcher.getFragmentManager().findFragmentByTag(LauncherLoadingDialog.FRAGMENT_TAG)).getDialog().isShowing());
        // Making the activity visible lets the home screen appear, and by then the dialog fragment
        // has been removed.
        controller.visible();
        waitForHomeScreen();
        assertNull(launcher.getFragmentManager().findFragmentByTag(LauncherLoadingDialog.FRAGMENT_TAG));
        // the prompt flow follows it: this launcher is the host's home, so the swipe prompt shows
        assertNotNull(launcher.getFragmentManager().findFragmentByTag("right_swipt_dialog_tag"));

        String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("key_uuid", "");
        // The stored id must be exactly 32 lowercase hex digits; the id is passed as the assert
        // message so a failure prints it.
        assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The user class is the current day as yyyyMMdd in UTC, so the expected value is formatted
        // in the same zone as the stored one.
        assertEquals(day.format(new Date()), PreferenceManager.getDefaultSharedPreferences(app).getString("key_userclass", ""));
        // Waits for at least one first_open event and expects it to carry the same id as the
        // preference.
        assertEquals(uuid, events("first_open", 1).get(0).get("uuid"));
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).contains("pref_install_timestamp"));
        // After the first launch the launch state no longer reports a first launch, and that
        // launch sent no app_open.
        assertFalse(LauncherAppState.getInstance().isFirstLaunch());
        assertTrue(server.events("app_open").isEmpty());

        // the Unity player is paused as the launcher is left and resumed as it comes back
        final List<String> unity = new ArrayList<>();
        // Replaces the player with a subclass that only records its calls, so their order can be
        // read back.
        launcher.mUnityPlayer = new UnityPlayer(launcher) {
            public void pause() {
                unity.add("pause");
            }

            public void resume() {
                unity.add("resume");
            }
        };
        // A pause followed by a resume must reach the player in that order and also report an
        // app_open whose source is resume.
        controller.pause().resume();
        assertEquals("[pause, resume]", unity.toString());
        assertEquals("resume", events("app_open", 1).get(0).get("eventsource"));
        // A second start() builds a new launcher; the second app_open at index 1 must have source
        // start, so the events are expected in arrival order.
        start();
        assertEquals("start", events("app_open", 2).get(1).get("eventsource"));
    }

    @Test
    public void tappingAnAppStartsItAndTracksItsCategoryAndTheInboxIconShowsTheInboxPage() {
        start();
        RecyclerView home = (RecyclerView) launcher.findViewById(R.id.home_apps);
        // Child 2 is the third sorted row, which is the first package installed in setUp; the
        // component that starts is the package plus .Main, as install() registered it.
        home.getChildAt(2).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Main"), started.getComponent());
        Map<String, String> opened = events("user_opened_app", 1).get(0);
        assertEquals("messaging", opened.get("app_category"));
        assertEquals("com.whatsapp", opened.get("app_package"));

        // the launcher's own Inbox icon: the singleTask launcher gets the intent and shows the inbox page
        home.getChildAt(0).performClick();
        // The launcher is singleTask, so the intent its Inbox row starts is handed back through
        // onNewIntent by hand, and page -301 is then shown.
        launcher.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(-301L, launcher.mWorkspace.getShownPage().getCustomScreenId());

        // a tap between a change of the apps and the next layout starts nothing
        home.getAdapter().notifyDataSetChanged();
        // After notifyDataSetChanged and before any layout, the click must start nothing, so the
        // shadow's queue stays empty.
        home.getChildAt(2).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pagesLeftOfHomeAreShownHiddenAndLeftByBack() {
        start();
        // Ids are read in rightSwipeContentViews order; with news on there are four pages, and
        // -304 is the one that drops out when news is off.
        assertEquals("[-301, -302, -304, -306]", screenIds());
        SlidingDrawer drawer = (SlidingDrawer) launcher.findViewById(R.id.notification_panel_drawer);

        launcher.moveToCustomContentScreen(-304L, false);
        assertEquals(-304L, launcher.mWorkspace.getShownPage().getCustomScreenId());
        // Page -304 is third in that list, so the workspace item is 2; the move also reports one
        // news_widget impression and hides the notification drawer.
        assertEquals(2, launcher.mWorkspace.getCurrentItem());
        assertEquals("news_widget", events("app_impression", 1).get(0).get("eventsource"));
        assertEquals(View.GONE, drawer.getVisibility());

        launcher.onBackPressed();
        assertNull(launcher.mWorkspace.getShownPage());
        // Back hides the page, moves to item 4 (the item after the four pages at 0 to 3) and shows
        // the drawer again.
        assertEquals(4, launcher.mWorkspace.getCurrentItem());
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // with the news setting off there is no news page
        app.getSharedPreferences("com.xdev.messenger.plus.prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_news_service", false).commit();
        // The preference was committed synchronously just before, so the launcher built here
        // starts with news off and lists three pages.
        start();
        assertEquals("[-301, -302, -306]", screenIds());
    }

    @Test
    public void intentsShowTheInboxToggleNewsSetDefaultAndApplyIconPacks() {
        start();
        // The inbox action shows page -301 and reports an event named by its event extra.
        launcher.onNewIntent(new Intent("com.xdev.messenger.plus.action.VIEW_INBOX").putExtra("event", "inbox_notification_opened"));
        assertEquals(-301L, launcher.mWorkspace.getShownPage().getCustomScreenId());
        events("inbox_notification_opened", 1);

        // Disabling news rebuilds the list without -304 and leaves no page shown; enabling it puts
        // -304 back in its old slot.
        launcher.onNewIntent(new Intent("com.xdev.messenger.plus.action.DISABLE_NEWS"));
        assertEquals("[-301, -302, -306]", screenIds());
        assertNull(launcher.mWorkspace.getShownPage());
        launcher.onNewIntent(new Intent("com.xdev.messenger.plus.action.ENABLE_NEWS"));
        assertEquals("[-301, -302, -304, -306]", screenIds());

        // Clears earlier starts so the next started activity is the one this intent produces.
        drainStartedActivities();
        launcher.onNewIntent(new Intent("action_set_default_launcher"));
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Besides starting a home intent, the request leaves FakeLauncherActivity disabled in the
        // package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FakeLauncherActivity.class)));

        // An icon pack is an app whose MAIN filter has the theme category; applying it by package
        // shows the confirmation toast with its label filled in.
        install("org.example.roundicons", "Round Icons", "com.anddoes.launcher.THEME");
        launcher.onNewIntent(new Intent("com.myhomescreen.custom.action.APPLY_ICON_PACK").putExtra("pkg", "org.example.roundicons"));
        assertEquals(String.format(app.getString(R.string.icon_pack_general_confirmation_toast), "Round Icons"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultsReachTheirPages() throws Exception {
        start();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(location);
        // A result of 0 is PackageManager.PERMISSION_GRANTED; the shadow grants come first so that
        // checks made by the handler pass too.
        launcher.onRequestPermissionsResult(124, location, new int[]{0, 0});
        events("location_permission_granted", 1);
        // The sleep and idle give any second delivery time to arrive, so the count check below can
        // catch it.
        Thread.sleep(500);
        idle();
        // the weather page fetches its location once
        assertEquals(1, server.events("location_permission_granted").size());

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        drainStartedActivities();
        launcher.onRequestPermissionsResult(1003, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{0});
        // The account picker starts with request code 1000, the same code whose result stores the
        // account name in the next test.
        assertEquals(1000, shadowOf(launcher).getNextStartedActivityForResult().requestCode);

        String[] sms = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};
        shadowOf(app).grantPermissions(sms);
        // Five granted results for the five SMS and phone permissions; afterwards page -306 hides
        // its sms_no_started view.
        launcher.onRequestPermissionsResult(202, sms, new int[]{0, 0, 0, 0, 0});
        events("sms_permission_granted", 1);
        assertEquals(View.GONE, page(-306L).findViewById(R.id.sms_no_started).getVisibility());
    }

    @Test
    public void activityResultsGoToThePanelThenThePagesThenTheOverlayPermission() {
        start();
        SlidingDrawer drawer = (SlidingDrawer) launcher.findViewById(R.id.notification_panel_drawer);
        // The drawer is opened first because the panel only takes the voice result while it is
        // open; 122 is the code the panel's mic uses.
        drawer.open();
        ArrayList<String> words = new ArrayList<>();
        words.add("weather today");
        drainStartedActivities();
        launcher.onActivityResult(122, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        Intent search = shadowOf(app).getNextStartedActivity();
        // The recognized words appear URL-encoded in the started search's data, with a plus for
        // each space.
        assertTrue(search.getDataString(), search.getDataString().contains("weather+today"));

        // A result for code 1000 stores the chosen account name in the default preferences.
        launcher.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("accountName", null));

        // Empties the started-service queue so the next service read is the one this result
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // With overlay drawing allowed, result 235 starts WindowAlertService even with no data.
        ShadowSettings.setCanDrawOverlays(true);
        launcher.onActivityResult(235, Activity.RESULT_OK, null);
        assertEquals(WindowAlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible in that order, which is the
        // full launch.
        launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        waitForHomeScreen();
    }

    private void waitForHomeScreen() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return launcher.findViewById(R.id.launcher).getVisibility() == View.VISIBLE;
            }
        });
    }

    private RightSwipeContentView page(long screenId) {
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            if (page.getCustomScreenId() == screenId) {
                return page;
            }
        }
        // Fails with the missing id instead of returning null.
        throw new AssertionError("no page " + screenId);
    }

    /**
     * Returns the ids as a list string such as [-301, -302, -306], so one assert checks both their
     * order and their count.
     */
    private String screenIds() {
        List<Long> ids = new ArrayList<>();
        for (RightSwipeContentView page : launcher.rightSwipeContentViews) {
            ids.add(page.getCustomScreenId());
        }
        return ids.toString();
    }

    /**
     * Drains both the activity's queue and the application's queue, because a start can be
     * recorded on either.
     */
    private void drainStartedActivities() {
        ShadowActivity activity = shadowOf(launcher);
        while (activity.getNextStartedActivity() != null) {
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /**
     * Registers the component package.Main, puts the label on both the activity and its
     * application, and adds a MAIN filter with the given category so that launcher or theme
     * queries find it.
     */
    private void install(String pkg, String label, String category) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    private static String titles(List<AppInfo> apps) {
        List<String> titles = new ArrayList<>();
        for (AppInfo info : apps) {
            titles.add(String.valueOf(info.title));
        }
        return titles.toString();
    }

    /**
     * Polls until at least count events of that name have arrived and returns all of them, which
     * may be more than count.
     */
    private List<Map<String, String>> events(final String name, final int count) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.events(name).size() >= count;
            }
        });
        return server.events(name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delegates the polling to Waits.until, then idles the main looper once more so that work
     * posted during the last check runs before the caller asserts.
     */
    private static void waitUntil(Callable<Boolean> condition) {
        Waits.until(condition);
        idle();
    }
}
