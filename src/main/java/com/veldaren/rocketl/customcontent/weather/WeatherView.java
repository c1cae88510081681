/*
 * Shows a weather screen that starts from the device location and lets the user pick saved places
 * and a temperature unit. Attaching connects a Google Play location client, and each connection
 * runs fetchLocation. Without coarse and fine location permission, fetchLocation shows a start
 * button that asks for them. With permission, it reads the last fix, subscribes to updates, and on
 * the first such pass builds the WeatherController and the settings adapter. The controller
 * reports back through onPlacesReady and onPlaceAdded, which build the pager and refresh the list.
 * Drawer clicks change the controller's selection, and a place picker result (code 125) adds a
 * place.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.base.RxRightSwipeContentView;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.SlowerRecyclerView;
import com.xdev.messenger.plus.R;

import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class WeatherView extends RxRightSwipeContentView
        implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, WeatherController.PlacesListener, WeatherSettingAdapter.SettingClickListener {

    /**
     * Null until the first fetchLocation that runs while connected and with permission; the
     * settings adapter and pager adapter both read it.
     */
    WeatherController weatherController;

    FragmentPagerAdapter pagerAdapter;
    SlowerRecyclerView locationRecyclerView;
    ViewPager viewPager;
    GoogleApiClient apiClient;

    private LocationListener locationListener;

    private WeatherSettingAdapter weatherSettingAdapter;
    /**
     * Full display size in pixels, set in the constructor. It stays empty if no WindowManager is
     * returned, and an empty Rect contains no point.
     */
    private Rect screenSize;

    /**
     * Can be null when the fused provider has no cached fix; each update replaces it.
     */
    private Location lastLocation;

    /**
     * Builds no layout, API client or screen size, so every field stays null.
     */
    protected WeatherView() {
        super(null);
    }

    public WeatherView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_weatherview, this, true);
        locationRecyclerView = (SlowerRecyclerView) findViewById(R.id.weather_location_rv);
        findViewById(R.id.weather_start_btn).setOnClickListener(this);
        findViewById(R.id.weather_settings_btn).setOnClickListener(this);
        // Callbacks come back to this view; connect waits for onAttachedToWindow.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenSize = new Rect();
        if (wm != null) {
            wm.getDefaultDisplay().getRectSize(screenSize);
        }
    }

    @Override
    public String getType() {
        // Also prefixes the tracked impression label, giving "weather_widget".
        return "weather";
    }

    @Override
    public long getCustomScreenId() {
        return -302L;
    }

    private void initViewPager() {
        // The controller gets lastLocation as it is now, which may be null; later fixes reach it
        // through updateLocation.
        weatherController = new WeatherController(this, lastLocation);

        weatherSettingAdapter = new WeatherSettingAdapter(weatherController);
        weatherSettingAdapter.setSettingClickListener(this);
        locationRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        locationRecyclerView.setAdapter(weatherSettingAdapter);
        // Runs after the adapter is set, so weatherSettingAdapter exists before onPlacesReady or
        // onPlaceAdded use it.
        weatherController.init(this);
    }

    @Override
    public void invalidate() {
        // Overrides View.invalidate to re-run the location fetch instead of requesting a redraw;
        // super is not called.
        fetchLocation();
    }

    @Override
    public boolean shouldHideNavBar() {
        return false;
    }

    @Override
    public boolean onContentShown(boolean didCreate) {
        Utils.trackEvent("app_impression", getContext(), getType() + "_widget",
                false);
        return super.onContentShown(didCreate);

    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Connecting is asynchronous; onConnected then calls fetchLocation.
        apiClient.connect();
    }

    @SuppressLint("MissingPermission")
    public void fetchLocation() {
        boolean hasPermission = EasyPermissions.hasPermissions(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions are needed. Without them only the start container is shown and nothing
        // else runs, even if the client is connected.
        if (!hasPermission) {
            Log.d("WeatherView", "Requires Location Permission");
            findViewById(R.id.start_container).setVisibility(View.VISIBLE);
        } else if (apiClient.isConnected()) {
            findViewById(R.id.start_container).setVisibility(View.GONE);
            // May return null when no cached fix exists.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            Log.d("WeatherView", "Requesting  Location Updates");
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Five minutes converts to 300000 ms, and updates for moves under 5 metres are not
            // delivered.
            locationRequest.setInterval(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
            locationRequest.setSmallestDisplacement(5);
            // Built once and kept, so each later fetch registers the same listener object.
            if (locationListener == null) {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        lastLocation = location;
                        // Forwards every new fix to the controller.
                        weatherController.updateLocation(lastLocation);
                    }
                };
            }
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(apiClient, locationRequest, locationListener);
            // Only the first connected call builds the controller and adapter, from the current
            // lastLocation; the tabs made by onPlacesReady keep that controller.
            if (weatherController == null) {
                initViewPager();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Reports the event as unconsumed after the base handling.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN inside the display-sized rect, in view coordinates, stops the parent
                // from taking the gesture. On a 1080x1920 display, a down at (500, 800) does this.
                // When screenSize is empty, every down releases the parent instead.
                if (screenSize.contains((int) x, (int) y)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP releases the lock; other actions leave it as it was.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Never intercepts, so child views still get every event.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.weather_start_btn) {
            // The cast needs an Activity host. Granting starts nothing here; location starts on a
            // later fetchLocation call.
            EasyPermissions.requestPermissions((Activity) getContext(), getContext().getString(R.string.weather_location_rationale), 124,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (view.getId() == R.id.weather_settings_btn) {
            ((DrawerLayout) findViewById(R.id.weather_drawer)).openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("WeatherView", "Google Play Connected");
        // Each connection re-runs the fetch, and the null check inside keeps the controller from
        // being rebuilt.
        fetchLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onPlacesReady() {
        // Guarded so the pager, tabs and pager adapter are built once; later calls do nothing.
        if (viewPager == null) {
            viewPager = (ViewPager) findViewById(R.id.weather_viewpager);
            viewPager.setOffscreenPageLimit(1);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.weather_tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            // The context must be a MainLauncher, which supplies the fragment manager.
            pagerAdapter = new WeatherPagerAdapter(weatherController, ((MainLauncher) getContext()).getFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            weatherSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaceAdded(WeatherSetting weatherSetting) {
        weatherSettingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(WeatherSetting weatherSetting, int position) {
        if (weatherSetting instanceof AddWeather) {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            Activity activity = (Activity) getContext();
            try {
                // Request code 125 must match the check in handleActivityResult.
                activity.startActivityForResult(intentBuilder.build(activity), 125);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // If Play Services is missing or needs repair, no picker is shown and the error is
                // only printed.
                e.printStackTrace();
            }
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            // A null place selects the current location; the refresh moves the check mark to the
            // "Use Current Location" row.
            weatherController.setWeatherPlace(null);
            weatherSettingAdapter.notifyDataSetChanged();
        } else if (weatherSetting instanceof WeatherPlace) {
            weatherController.setWeatherPlace((WeatherPlace) weatherSetting);
            weatherSettingAdapter.notifyDataSetChanged();
        } else if (weatherSetting instanceof WeatherTemperature) {
            weatherController.setWeatherTemperature((WeatherTemperature) weatherSetting);
            weatherSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is handled; a cancel or any other code falls through.
        if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(getContext(), data);

            // For a place named Paris this reads "Paris added to your locations."
            String message = String.format("%s added to your locations.", place.getName());
            Toast.makeText(FacebookSdk.getApplicationContext(), message, Toast.LENGTH_LONG).show();

            weatherController.addPlaceSetting(place);
        }

        // Returns false in every case, including after a place is added.
        return false;
    }
}
