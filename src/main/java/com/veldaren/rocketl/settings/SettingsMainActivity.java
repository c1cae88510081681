/*
 * A quick-settings panel that shows the device's airplane, auto-brightness, Bluetooth, cellular
 * data, GPS, ringer/vibrate, Wi-Fi and flashlight state as toggles and image buttons. onCreate
 * binds the buttons, registers the broadcast receivers and the torch callback, and onDestroy
 * unregisters them. onResume rereads every setting, and the receivers keep the toggles in sync
 * while the screen is open. Settings the code cannot change directly open a system settings screen
 * with a request code, and onActivityResult rereads the matching setting by that code. initViews
 * must run before anything else, because every init and toggle method dereferences the button
 * fields it assigns.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.xdev.messenger.plus.R;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;

import java.lang.reflect.Method;

/**
 * Bluetooth, Wi-Fi and flashlight use OnCheckedChangeListeners, so syncing them with setChecked
 * re-enters their toggle methods; those methods act only when the device state differs from the
 * toggle. The other toggles use click listeners, so setChecked on them never changes a device
 * setting.
 */
public class SettingsMainActivity extends Activity {

	private static final String TAG = SettingsMainActivity.class.getSimpleName();
	
	/**
	 * First id from CameraManager.getCameraIdList, set by initTorch; it stays null when flash is
	 * unsupported or no camera is listed.
	 */
	private String cameraId;
	/**
	 * Last torch state reported by SettingsTorchCallback; toggleFlashlight compares the requested
	 * state against it and does nothing when they match.
	 */
	private boolean isTorchOn;
	private AirplaneModeBroadcastReceiver airplaneModeBroadcastReceiver;
	private BluetoothStatusBroadcastReceiver bluetoothStatusBroadcastReceiver;
	private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;
	private GPSBroadcastReceiver gpsBroadcastReceiver;
	private RingerModeBroadcastReceiver ringerModeBroadcastReceiver;
	private SettingsTorchCallback settingsTorchCallback;

	
	/**
	 * AppStartTrace records lifecycle timestamps for Firebase Performance under this class name.
	 * Views are bound before the receivers are registered, because a receiver may deliver at once
	 * and touches the buttons.
	 */
	@Override
	protected void onCreate(Bundle state) {
		AppStartTrace.setLauncherActivityOnCreateTime(
				"com.veldaren.rocketl.settings.SettingsMainActivity");
		super.onCreate(state);
		setContentView(R.layout.activity_settings_main);
		initViews();
		initReceivers();
		initTorch();
	}

	
	/**
	 * Settings may have changed while the activity was hidden, so every readable state is reread
	 * on each resume; the flashlight instead relies on the torch callback.
	 */
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(
				"com.veldaren.rocketl.settings.SettingsMainActivity");
		super.onResume();
		initAirplane();
		initAutoBrightness();
		initBluetooth();
		initCellular();
		initLocation();
		initRinger();
		initWiFi();
	}

	
	/**
	 * Each case pairs with a startActivityForResult call in initViews or toggleAutoBrightness: 387
	 * airplane, 384 brightness, 385 cellular, 383 location. Result codes and data are ignored and
	 * the setting is simply reread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 387:
				initAirplane();
				break;
			
			case 384:
				initAutoBrightness();
				break;
				
			case 385:
				initCellular();
				break;
				
			case 383:
				initLocation();
				break;
				
		}
	}

	
	/**
	 * Code 386 refreshes the ringer toggles; other codes are ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		    case 386:
		    	initRinger();
		        break;
		}
	}
	
	
	/**
	 * overridePendingTransition must follow super.finish so that the closing animation replaces
	 * the default one.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.settings_close_enter,
								  R.anim.settings_close_exit);
	}

	
	/**
	 * Each receiver is unregistered only if it was created, which avoids an
	 * IllegalArgumentException for a receiver that was never registered.
	 */
	@Override
	protected void onDestroy() {
		if (airplaneModeBroadcastReceiver!=null) {
			unregisterReceiver(airplaneModeBroadcastReceiver);
		}
		if (bluetoothStatusBroadcastReceiver!=null) {
			unregisterReceiver(bluetoothStatusBroadcastReceiver);
		}
		if (connectivityBroadcastReceiver!=null) {
			unregisterReceiver(connectivityBroadcastReceiver);
		}
		if (gpsBroadcastReceiver!=null) {
			unregisterReceiver(gpsBroadcastReceiver);
		}
		if (ringerModeBroadcastReceiver!=null) {
			unregisterReceiver(ringerModeBroadcastReceiver);
		}
		// The torch callback is registered only on API 23+ in initTorch, so it is unregistered
		// under the same condition.
		if (settingsTorchCallback!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager!=null) {
				cameraManager.unregisterTorchCallback(settingsTorchCallback);
			}
		}
		super.onDestroy();
	}
	

	/**
	 * Package-private view fields, assigned only in initViews; each stays null until onCreate has
	 * run it.
	 */
	ToggleButton buttonAirplane;
	ImageButton buttonAutoBright; 
	ToggleButton buttonBluetooth;
	ToggleButton buttonCellular;
	ToggleButton buttonFlashlight;
	ImageButton buttonLauncherApp;
	ToggleButton buttonLocation;
	ToggleButton buttonRinger;
	ImageButton buttonSystemApp;
	ImageButton buttonThemeApp;
	ToggleButton buttonVibrate;
	ToggleButton buttonWifi;

	
	/**
	 * Any nonzero value counts as on; when the setting is absent, the default of 0 reads as off.
	 */
	private void initAirplane() {
		boolean airplaneState = Settings.System.getInt(getContentResolver(), 
				                                       Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		buttonAirplane.setChecked(airplaneState);
	}

	
	/**
	 * Only MANUAL shows the off icon, so automatic or any other mode shows the on icon.
	 */
	private void initAutoBrightness() {
		try {
			int brightnessState = Settings.System.getInt(getContentResolver(), 
					                                     Settings.System.SCREEN_BRIGHTNESS_MODE);
			
			if (brightnessState==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				buttonAutoBright.setImageResource(R.drawable.ic_settings_brightness_off);
			} else {
				buttonAutoBright.setImageResource(R.drawable.ic_settings_brightness_on);
			}

		} catch (Settings.SettingNotFoundException e) {
			// If the setting is missing, the icon keeps whatever the layout gave it.
			e.printStackTrace();
		}
	}


	/**
	 * If there is no manager or no adapter, the toggle is left as it is; no alert is shown here,
	 * unlike toggleBluetooth.
	 */
	private void initBluetooth() {
		BluetoothManager bluetoothManager = 
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager!=null) {
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter(); 
			if (bluetoothAdapter!=null) {
				buttonBluetooth.setChecked(bluetoothAdapter.isEnabled());
			}
		}
	}


	private void initCellular() {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager!=null) {
			try {
				// mobile data state is only reachable through a hidden method
		        Class<?> cmClass = Class.forName(connectivityManager.getClass().getName());
		        // getDeclaredMethod finds the method only if it is declared on the runtime class
		        // itself; any failure, including a null result that cannot be unboxed, lands in
		        // the empty catch and leaves the toggle unchanged.
		        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");		    
		        method.setAccessible(true); 
		    
		        boolean cellularState = (Boolean) method.invoke(connectivityManager);
		        buttonCellular.setChecked(cellularState);
		        
			} catch (Exception ignore) {			
			}
		}	
	}


	/**
	 * Only the GPS provider is checked, so network-only location shows the toggle as off.
	 */
	private void initLocation() {
		LocationManager locationManager = 
				(LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager!=null) {
			boolean locationState  = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			buttonLocation.setChecked(locationState);
		}
	}


	/**
	 * Each receiver is kept in a field so that onDestroy can unregister it. The receivers are
	 * registered on the activity context and run on the main thread, so they may touch views
	 * directly.
	 */
	private void initReceivers() {
		airplaneModeBroadcastReceiver = new AirplaneModeBroadcastReceiver();
		IntentFilter airplaneModeIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(airplaneModeBroadcastReceiver, airplaneModeIntentFilter);

		bluetoothStatusBroadcastReceiver = new BluetoothStatusBroadcastReceiver();
		IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStatusBroadcastReceiver, bluetoothIntentFilter);

		connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
		IntentFilter connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityBroadcastReceiver, connectivityIntentFilter);
		
		gpsBroadcastReceiver = new GPSBroadcastReceiver();
	    IntentFilter gpsIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
	    registerReceiver(gpsBroadcastReceiver, gpsIntentFilter);

	    ringerModeBroadcastReceiver = new RingerModeBroadcastReceiver();
		IntentFilter ringerModeIntentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(ringerModeBroadcastReceiver, ringerModeIntentFilter);
	}


	/**
	 * Each of the three ringer modes maps to one pair of toggle states; any other value leaves
	 * both toggles unchanged.
	 */
	private void initRinger() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager!=null) {
			if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
				buttonRinger.setChecked(true);
				buttonVibrate.setChecked(false);
			} else if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT) {
				buttonRinger.setChecked(false);
				buttonVibrate.setChecked(false);
			} else if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
				buttonRinger.setChecked(false);
				buttonVibrate.setChecked(true);				
			}
		}
	}
	
	
	/**
	 * The torch is assumed to sit on the first listed camera. An empty list leaves cameraId null
	 * and registers no callback.
	 */
	private void initTorch() {
		if (isFlashSupported()) {
			CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager!=null) {
				try {
					if (cameraManager.getCameraIdList().length > 0) {
						cameraId = cameraManager.getCameraIdList()[0];
						// A null handler delivers torch callbacks on this thread's looper (the
						// main thread), so the callback can update buttonFlashlight directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							settingsTorchCallback = new SettingsTorchCallback();
							cameraManager.registerTorchCallback(settingsTorchCallback, null);
						}
					}
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Binds every button and attaches its listener; the fields must be set here before any
	 * receiver, callback or onResume code reads them.
	 */
	private void initViews() {
		buttonAirplane = (ToggleButton) findViewById(R.id.toggleButton_settings_airplane);
		// Airplane mode cannot be set from here, so the click opens the system screen and request
		// 387 rereads the state on return.
		buttonAirplane.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				startActivityForResult(intent, 387);
			}
		});

		buttonAutoBright = (ImageButton) findViewById(R.id.imageButton_settings_brightness); 
		buttonAutoBright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				toggleAutoBrightness();
			}
		});

		buttonBluetooth = (ToggleButton) findViewById(R.id.toggleButton_settings_bluetooth);
		// Fires for user taps and for programmatic setChecked calls alike; toggleBluetooth skips
		// the call when the adapter already matches.
		buttonBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleBluetooth(isChecked);
			}
		});

		buttonCellular = (ToggleButton) findViewById(R.id.toggleButton_settings_cellular);
		// Opens the system Settings app's data usage activity by explicit component name; request
		// 385 rereads the mobile data flag on return.
		buttonCellular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.android.settings", 
						"com.android.settings.Settings$DataUsageSummaryActivity"));
				startActivityForResult(intent, 385);
			}
		});
	
		buttonFlashlight = (ToggleButton) findViewById(R.id.toggleButton_settings_flashlight);
		buttonFlashlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleFlashlight(isChecked);
			}	
		});

		buttonLauncherApp = (ImageButton) findViewById(R.id.imageButton_settings_launcher);
		buttonLauncherApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent launcherSettingsIntent = new Intent(SettingsMainActivity.this, 
			                                 			   SettingsLauncherActivity.class);
				startActivity(launcherSettingsIntent);
			}
		});
		
		buttonLocation = (ToggleButton) findViewById(R.id.toggleButton_settings_location);
		// Started without a result code; the location toggle is refreshed by onResume and by
		// GPSBroadcastReceiver instead.
		buttonLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		buttonRinger  = (ToggleButton) findViewById(R.id.toggleButton_settings_ringer);
		// A ToggleButton flips its checked state before onClick runs, so isChecked here is the
		// state the user just chose: checked means normal ringing, unchecked means silent.
		buttonRinger.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (audioManager!=null) {
					try {
						if (buttonRinger.isChecked()) {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						} else {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
					} catch (SecurityException e) {
						// From API 23, changing into or out of silent mode without Do Not Disturb
						// access throws SecurityException; the policy access screen is opened only
						// when that access is missing.
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
						    NotificationManager mNotificationManager = 
						    		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						    if (mNotificationManager!=null) {
						    	// without Do Not Disturb access, send the user to grant it
						        if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
						        	Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						        	startActivityForResult(intent, 386);
						        }
						    }
						}
					}
				}
			}
		});

		// Request code 382 has no case in onActivityResult; any changed state is picked up by
		// onResume on return.
		buttonSystemApp = (ImageButton) findViewById(R.id.imageButton_settings_system);
		buttonSystemApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 382);
			}
		});
													
		buttonThemeApp = (ImageButton) findViewById(R.id.imageButton_settings_theme);
		buttonThemeApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent launcherThemesIntent = new Intent(SettingsMainActivity.this,
													 IconPackChooserActivity.class);
				startActivity(launcherThemesIntent);
			}
		});

		buttonVibrate = (ToggleButton) findViewById(R.id.toggleButton_settings_vibrate);
		// Checked selects vibrate and unchecked returns to normal ringing, never silent. The
		// SecurityException handling matches the ringer button's.
		buttonVibrate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (audioManager!=null) {
					try {
						if (buttonVibrate.isChecked()) {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						} else {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						}
					} catch (SecurityException e) {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
						    NotificationManager mNotificationManager = 
						    		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						    if (mNotificationManager!=null) {
						    	// without Do Not Disturb access, send the user to grant it
						        if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
						        	Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						        	startActivityForResult(intent, 386);
						        }
						    }
						}
					}
				}
			}
		});


		buttonWifi = (ToggleButton) findViewById(R.id.toggleButton_settings_wifi);
		// As with Bluetooth, the listener also fires on programmatic setChecked, and toggleWiFi
		// ignores a state that already matches.
		buttonWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleWiFi(isChecked);
			}
		});
	}

	
	/**
	 * The application context is used for WifiManager. setChecked here re-enters toggleWiFi, which
	 * does nothing because the toggle now equals the radio state.
	 */
	private void initWiFi() {
		WifiManager wifiManager = 
				(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager!=null) {
			buttonWifi.setChecked(wifiManager.isWifiEnabled());
		}	
	}


	/**
	 * Checks the package feature only; initTorch and toggleFlashlight both call this before using
	 * the camera service.
	 */
	private boolean isFlashSupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	
	
	/**
	 * Called when there is no active network. It unchecks cellular; the Wi-Fi toggle shows whether
	 * Wi-Fi is on, since its listener switches the radio to match the toggle.
	 */
	private void setAllConnectivityIcons(boolean state) {
		// buttonCellular has only a click listener, so unchecking it changes no setting; Wi-Fi is
		// reread rather than forced to the given value.
		buttonCellular.setChecked(state);
		initWiFi();
	}
	
		
	/**
	 * Unchecking the toggle re-enters toggleBluetooth with false through its listener before the
	 * dialog is built.
	 */
	private void showNoBluetoothRadioAlert() {
		buttonBluetooth.setChecked(false);
		// A dialog on a finishing activity would have no valid window, so none is shown then.
		if(!isFinishing()) {
			new AlertDialog.Builder(this).setMessage("Your device hardware does not support Bluetooth!")
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	
	private void showNoFlashAlert() {
		buttonFlashlight.setChecked(false);
		if(!isFinishing()) {
			new AlertDialog.Builder(this).setMessage("Your device hardware does not support flashlight!")
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	
	/**
	 * The brightness mode is not written here; the display settings screen is opened and request
	 * 384 refreshes the icon on return.
	 */
	private void toggleAutoBrightness() {
		startActivityForResult(new Intent(Settings.ACTION_DISPLAY_SETTINGS), 
				       		   384);
	}


	/**
	 * Enable or disable is issued only when the adapter state differs from the toggle, so syncing
	 * calls from initBluetooth and the receivers cause no extra commands.
	 */
	private void toggleBluetooth(boolean buttonState) {
		BluetoothManager bluetoothManager = 
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager!=null) {
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter(); 
			if (bluetoothAdapter!=null) {
				if (buttonState && !bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
				} else if (!buttonState && bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.disable();
				}
			} else {
				showNoBluetoothRadioAlert();
			}
		} else {
			showNoBluetoothRadioAlert();
		}
	}
	
	
	/**
	 * When flash is unsupported, nothing happens and the toggle keeps its new state.
	 */
	private void toggleFlashlight(boolean buttonState) {
		if (isFlashSupported()) {
			CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager!=null) {
				try {
					// Acts only on a mismatch with isTorchOn. Example: a torch callback with
					// enabled true sets isTorchOn, then setChecked(true) re-enters here with
					// buttonState true and isTorchOn true, so setTorchMode is not called again.
					if (buttonState && !isTorchOn) {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
							cameraManager.setTorchMode(cameraId, true);
						} else {
							// Below API 23 setTorchMode is unavailable; the alert unchecks the
							// toggle, which re-enters with false while isTorchOn is false and so
							// does nothing more.
							showNoFlashAlert();
						}
					} else if (!buttonState && isTorchOn) {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
							cameraManager.setTorchMode(cameraId, false);
						} else {
							showNoFlashAlert();
						}
					}
				} catch (CameraAccessException e) {
					showNoFlashAlert();
					e.printStackTrace();
				}
			} else {
				showNoFlashAlert();
			}
		}
	}

	
	/**
	 * Unlike initRinger, it calls setChecked only on toggles whose state differs, and it reads the
	 * ringer mode once.
	 */
	private void toggleRingerIcons() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager!=null) {
			int ringerMode = audioManager.getRingerMode();

			if (ringerMode==AudioManager.RINGER_MODE_SILENT) {
				if (buttonRinger.isChecked()) buttonRinger.setChecked(false);
				if (buttonVibrate.isChecked()) buttonVibrate.setChecked(false);
			} else if (ringerMode==AudioManager.RINGER_MODE_NORMAL) {
				if (!buttonRinger.isChecked()) buttonRinger.setChecked(true);
				if (buttonVibrate.isChecked()) buttonVibrate.setChecked(false);
			} else if (ringerMode==AudioManager.RINGER_MODE_VIBRATE) {
				if (buttonRinger.isChecked()) buttonRinger.setChecked(false);
				if (!buttonVibrate.isChecked()) buttonVibrate.setChecked(true);
			}
		}
	}
	
	
	/**
	 * Uses the application context for WifiManager and issues setWifiEnabled only when the radio
	 * differs from the requested state.
	 */
	private void toggleWiFi(boolean buttonState) {
		WifiManager wifiManager = 
				(WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager!=null) {
			if (buttonState && !wifiManager.isWifiEnabled()) { 
				wifiManager.setWifiEnabled(true);
			} else if (!buttonState && wifiManager.isWifiEnabled()) { 
				wifiManager.setWifiEnabled(false);
			}
		}
	}
	
	
	/**
	 * Records the start timestamp before the framework's onStart, in step with the onCreate and
	 * onResume traces.
	 */
	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(
				"com.veldaren.rocketl.settings.SettingsMainActivity");
		super.onStart();
	}


	/**
	 * Ignores the intent's extras and rereads the setting through initAirplane.
	 */
	class AirplaneModeBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = AirplaneModeBroadcastReceiver.class.getSimpleName();
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Airplane Mode Changed");
			initAirplane();
		}
	}


	/**
	 * The transitional states count as their end state, so the toggle moves as soon as a change
	 * begins; each branch writes only when the toggle disagrees.
	 */
	class BluetoothStatusBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = BluetoothStatusBroadcastReceiver.class.getSimpleName();
		public void onReceive(Context context, Intent intent) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches no case and changes
            // nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
	            case BluetoothAdapter.STATE_OFF:{
	            	Log.i(TAG, "Bluetooth off.");
	            	if (buttonBluetooth.isChecked()){
	            		buttonBluetooth.setChecked(false);
	            	}
	            	break;
	            }
	            case BluetoothAdapter.STATE_TURNING_OFF: {
	            	Log.i(TAG, "Bluetooth off.");
	            	if (buttonBluetooth.isChecked()){
	            		buttonBluetooth.setChecked(false);
	            	}
	            	break;
	            }
	            case BluetoothAdapter.STATE_ON: {
	            	Log.i(TAG, "Bluetooth on");
	            	if (!buttonBluetooth.isChecked()){
	            		buttonBluetooth.setChecked(true);
	            	}
	            	break;
	            }
	            case BluetoothAdapter.STATE_TURNING_ON: {
	            	Log.i(TAG, "Bluetooth on");
	            	if (!buttonBluetooth.isChecked()){
	            		buttonBluetooth.setChecked(true);
	            	}
	            	break;
	            }
            }
        }
	}

	
	/**
	 * Only the active network's type is refreshed: mobile rereads cellular, Wi-Fi rereads Wi-Fi,
	 * Bluetooth rereads Bluetooth, and any other type is ignored.
	 */
	class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = ConnectivityBroadcastReceiver.class.getSimpleName();
		public void onReceive(Context context, Intent intent) {	
			ConnectivityManager connectivityManager = 
			    	 (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager!=null) {
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo!=null) {
					int networkType = activeNetworkInfo.getType();
					
					switch(networkType) {
						case ConnectivityManager.TYPE_MOBILE: {
							Log.i(TAG, activeNetworkInfo.getTypeName());
							initCellular();
							break;
						}
						
						case ConnectivityManager.TYPE_WIFI: {
							Log.i(TAG, activeNetworkInfo.getTypeName());
							initWiFi();
							break;
						}
						
						case ConnectivityManager.TYPE_BLUETOOTH: {
							Log.i(TAG, activeNetworkInfo.getTypeName());
							initBluetooth();
							break;
						}
					}

				} else {
					// With no active network, cellular is unchecked and Wi-Fi is reread through
					// setAllConnectivityIcons.
					Log.i(TAG, "NO ACTIVE NETWORK FOUND");
					setAllConnectivityIcons(false);
				}
			}
		}
	}


	/**
	 * Fires on any location provider change, but initLocation reflects only GPS.
	 */
	class GPSBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = GPSBroadcastReceiver.class.getSimpleName();
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Location Provider Changed");
			initLocation();
		}
	}

	
	/**
	 * Uses toggleRingerIcons rather than initRinger so that toggles already in the right state are
	 * not touched.
	 */
	class RingerModeBroadcastReceiver extends BroadcastReceiver {
		private final String TAG = RingerModeBroadcastReceiver.class.getSimpleName();		
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Ringer State Changed");
			toggleRingerIcons();
		}
	}

	
	/**
	 * When the torch mode changes, isTorchOn is updated and buttonFlashlight is set to match; the
	 * resulting toggleFlashlight call finds no mismatch and sends nothing.
	 */
	class SettingsTorchCallback extends CameraManager.TorchCallback {
		
		@Override
		public void onTorchModeChanged(String cameraID, boolean enabled) {
			super.onTorchModeChanged(cameraId, enabled);
			// Reports for other cameras are ignored; only the id chosen in initTorch updates the
			// toggle.
			if (cameraID.equals(cameraId)) {
				isTorchOn = enabled;
				buttonFlashlight.setChecked(isTorchOn);
			}
		}
		
	}

	
}
