/*
 * Tests quick settings in SettingsMainActivity against Robolectric's shadowed system services, and
 * launcher settings in SettingsLauncherActivity. Device state is set before the activity is built
 * because its toggles read that state during setup; later changes reach it as broadcasts followed
 * by idle. toggle finds a ToggleButton by its id name, and clickDialogButton checks the latest
 * alert dialog's message and positive button text before pressing it. The launcher settings test
 * walks its rows in order, with each dialog confirming the change that the following assertions
 * read back.
 */
package com.veldaren.rocketl.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.search.PreferenceManager;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.veldaren.rocketl.ExtrasTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick settings (device toggles, buttons to the other settings) and launcher settings (lock
 * screen, search engine, news).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Field initialisers run for each test, as JUnit makes a new instance per test method, and the
     * Robolectric runner has the application ready by then.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private SettingsMainActivity settings;

    @Test
    public void quickSettingsShowAndChangeTheDeviceState() {
        // State set here is what the toggles must show once the activity is built below.
        wifi.setWifiEnabled(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.disable();
        settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        assertTrue(toggle("wifi").isChecked());
        assertTrue(toggle("vibrate").isChecked());
        // With the ringer in vibrate mode, the ringer toggle is off while the vibrate toggle is
        // on.
        assertFalse(toggle("ringer").isChecked());
        assertTrue(toggle("location").isChecked());
        assertFalse(toggle("bluetooth").isChecked());
        assertFalse(toggle("airplane").isChecked());

        toggle("wifi").performClick();
        assertFalse(wifi.isWifiEnabled());
        toggle("bluetooth").performClick();
        assertTrue(bluetooth.isEnabled());
        toggle("ringer").performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The broadcasts let the activity refresh its vibrate and airplane toggles; airplane mode
        // is written to Settings.System first so the refresh reads 1.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertFalse(toggle("vibrate").isChecked());
        assertTrue(toggle("airplane").isChecked());

        // Each of the three buttons opens one screen: launcher settings, the icon pack chooser and
        // the system settings action.
        settings.findViewById(R.id.imageButton_settings_launcher).performClick();
        assertEquals(SettingsLauncherActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.imageButton_settings_theme).performClick();
        assertEquals(IconPackChooserActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.imageButton_settings_system).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void withNoNetworkConnectedWifiStaysOn() {
        wifi.setWifiEnabled(true);
        // A null active network means no connection; the connectivity broadcast must leave wifi on
        // and the cellular toggle off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(toggle("wifi").isChecked());
        assertFalse(toggle("cellular").isChecked());
    }

    @Test
    public void launcherSettingsSwitchLockScreenSearchEngineAndNews() {
        SettingsLauncherActivity launcherSettings = Robolectric.buildActivity(SettingsLauncherActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) launcherSettings.findViewById(R.id.recyclerView_settings_launcher_main);

        // lock screen: on, and its service runs
        rows.getChildAt(0).performClick();
        clickDialogButton("Lock Screen is Disabled. Turn on lock screen?", "ENABLE");
        assertTrue(new SettingsItemPresenter(app).isLockscreenEnabled());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // search engine: chosen from the list, stored and handed to search
        rows.getChildAt(2).performClick();
        clickDialogButton("Search Engine is Yahoo. Change your default search engine?", "Yes");
        DialogFragment list = (DialogFragment) launcherSettings.getFragmentManager().findFragmentByTag(SettingsDialogListFragment.class.getSimpleName());
        RecyclerView engines = (RecyclerView) list.getDialog().findViewById(R.id.recyclerView_settings_dialog_fragment);
        engines.getChildAt(2).performClick(); // Bing
        // Idles so the choice is stored and the row text updated before the checks.
        idle();
        assertEquals("https://www.bing.com/search?q=", new SettingsItemPresenter(app).getEnabledSearchEngine());
        // The choice lands both in the launcher settings and in the search PreferenceManager, and
        // the row label changes to name Bing.
        assertEquals("https://www.bing.com/search?q=", PreferenceManager.getInstance(app).getSearchEngine());
        assertEquals("Search Engine: Bing", ((TextView) rows.getChildAt(2).findViewById(R.id.textView_settings_item)).getText().toString());

        // news: off after two confirmations, then the launcher drops the news page
        rows.getChildAt(1).performClick();
        clickDialogButton("News is Enabled. Turn off news?", "DISABLE");
        clickDialogButton("This action will close Settings and return to home screen.", "Confirm");
        assertFalse(new SettingsItemPresenter(app).isNewsContentEnabled());
        assertTrue(launcherSettings.isFinishing());
        Intent restart = shadowOf(launcherSettings).getNextStartedActivity();
        assertEquals(MainLauncher.class.getName(), restart.getComponent().getClassName());
        assertEquals("com.xdev.messenger.plus.action.DISABLE_NEWS", restart.getAction());
        assertEquals("news_content_disabled", restart.getStringExtra("extra_event"));
    }

    private ToggleButton toggle(String name) {
        // Builds the id name "toggleButton_settings_" + name; an unknown name gives id 0, so
        // findViewById returns null.
        return (ToggleButton) settings.findViewById(app.getResources().getIdentifier("toggleButton_settings_" + name, "id", app.getPackageName()));
    }

    private static void clickDialogButton(String message, String button) {
        // Idles before reading so the dialog has been shown, and after clicking so the button's
        // effects have run.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
