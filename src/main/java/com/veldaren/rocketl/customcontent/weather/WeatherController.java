/*
 * Shared weather state for the page and its tabs, passed between fragments as a Parcelable. init
 * builds the settings rows, and addPlaceSetting saves a picked place to Realm and inserts it into
 * those rows. getLocation picks the chosen place over the device location, and getToday,
 * getForecast and getAddress all query that point, reporting a missing point through their own
 * error paths. Changes of place or device location, and changes of unit, reach the registered
 * SettingsListeners, while a PlacesListener hears that rows are ready or a place was added.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.aerisweather.aeris.communication.loaders.ForecastsTask;
import com.aerisweather.aeris.communication.loaders.ForecastsTaskCallback;
import com.aerisweather.aeris.communication.loaders.ObservationsTask;
import com.aerisweather.aeris.communication.loaders.ObservationsTaskCallback;
import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.model.ForecastPeriod;
import com.aerisweather.aeris.response.ForecastsResponse;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.SettingHeader;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.xdev.messenger.plus.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

/**
 * Weather state shared by the weather page and its tabs: the device location, the chosen place
 * (null = current location), the temperature unit, and the settings rows. Saved places live in
 * Realm, the unit in the default preferences. Listeners hear location and unit changes.
 */
public class WeatherController implements Parcelable {

    /**
     * Holds the unit string of the chosen WeatherTemperature; when absent the constructor picks
     * fahrenheit.
     */
    static final String PREF_UNIT = "weather_temperature_unit";

    public interface PlacesListener {
        void onPlacesReady();

        void onPlaceAdded(WeatherSetting weatherSetting);
    }

    public interface SettingsListener {
        void onLocationUpdate();

        void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature);
    }

    public interface AddressListener {
        void onAddressReady(Address address);

        void onError(Exception e);
    }

    /**
     * Row order is header, current location, saved places, AddWeather, header, celsius,
     * fahrenheit; addPlaceSetting depends on AddWeather coming after the saved places.
     */
    List<WeatherSetting> weatherSettings = new ArrayList<>();
    WeatherPlace weatherPlace;
    WeatherTemperature weatherTemperature;
    /**
     * Filled only by get10DayForecast, with the periods of its latest result.
     */
    List<ForecastPeriod> forecastPeriodList = new ArrayList<>();

    /**
     * The two unit rows; units are compared by their unit string, so a different instance with the
     * same string still counts as that unit.
     */
    private final WeatherTemperature celsius = new WeatherTemperature("°C", R.drawable.ic_weather_celsius);
    private final WeatherTemperature fahrenheit = new WeatherTemperature("°F", R.drawable.ic_weather_fahrenheit);
    private final List<SettingsListener> settingsListeners = new ArrayList<>();
    final Geocoder geocoder = new Geocoder(LauncherApp.application, Locale.getDefault());
    private PlacesListener placesListener;
    private Location location;

    public WeatherController(PlacesListener placesListener, Location location) {
        this.placesListener = placesListener;
        this.location = location;
        // Any stored value other than the exact celsius string, including none, selects
        // fahrenheit.
        String unit = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).getString(PREF_UNIT, fahrenheit.unit);
        weatherTemperature = celsius.unit.equals(unit) ? celsius : fahrenheit;
    }

    /**
     * Builds the settings rows (saved places from Realm) and reports them ready.
     */
    public void init(PlacesListener placesListener) {
        this.placesListener = placesListener;
        // Cleared first so calling init again rebuilds the rows instead of adding them twice.
        weatherSettings.clear();
        weatherSettings.add(new SettingHeader("Location"));
        weatherSettings.add(new CurrentLocationWeather());
        Realm realm = Realm.getDefaultInstance();
        for (WeatherPlace place : realm.where(WeatherPlace.class).findAll()) {
            // copyFromRealm gives an unmanaged copy, which stays usable after the Realm is closed
            // below; the managed results do not.
            weatherSettings.add(realm.copyFromRealm(place));
        }
        realm.close();
        weatherSettings.add(new AddWeather());
        weatherSettings.add(new SettingHeader("Temperature Unit"));
        weatherSettings.add(celsius);
        weatherSettings.add(fahrenheit);
        // The argument, not a stored listener, is told, so the listener passed here must not be
        // null.
        placesListener.onPlacesReady();
    }

    public void updateLocation(Location location) {
        this.location = location;
        // While a place is chosen the new location is stored but listeners are not told, since the
        // weather shown does not depend on it.
        if (weatherPlace == null) {
            notifyLocationUpdate();
        }
    }

    public void setWeatherPlace(WeatherPlace weatherPlace) {
        this.weatherPlace = weatherPlace;
        // Listeners are told even when the same place is set again; setting null switches back to
        // the device location.
        notifyLocationUpdate();
    }

    public void setWeatherTemperature(WeatherTemperature weatherTemperature) {
        this.weatherTemperature = weatherTemperature;
        // apply writes the preference in the background, and the next constructor reads it as the
        // starting unit.
        PreferenceManager.getDefaultSharedPreferences(LauncherApp.application).edit().putString(PREF_UNIT, weatherTemperature.unit).apply();
        // Iterating a copy lets a listener register or remove itself from inside the callback
        // without a ConcurrentModificationException.
        for (SettingsListener listener : new ArrayList<>(settingsListeners)) {
            listener.onTemperatureUnitUpdate(weatherTemperature);
        }
    }

    /**
     * Saves a picked place and lists it above "Add New Location".
     */
    public void addPlaceSetting(Place place) {
        // getName returns a CharSequence, so String.valueOf turns it into the String the place
        // stores.
        final WeatherPlace weatherPlace = new WeatherPlace(place.getId(), String.valueOf(place.getName()),
                place.getLatLng().latitude, place.getLatLng().longitude);
        Realm realm = Realm.getDefaultInstance();
        // The place is written and the Realm closed before the row list changes.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(weatherPlace);
            }
        });
        realm.close();
        int index = 0;
        // Example: with rows header, current, Home, AddWeather, ... the scan stops at index 3, so
        // the new place goes between Home and AddWeather. With no AddWeather row, as before init,
        // the index ends at the list size and the place is appended.
        while (index < weatherSettings.size() && !(weatherSettings.get(index) instanceof AddWeather)) {
            index++;
        }
        weatherSettings.add(index, weatherPlace);
        // The listener is null for a controller rebuilt from a Parcel.
        if (placesListener != null) {
            placesListener.onPlaceAdded(weatherPlace);
        }
    }

    public boolean isCelsius() {
        return celsius.unit.equals(weatherTemperature.unit);
    }

    public String tempUnit() {
        return weatherTemperature.unit;
    }

    /**
     * The point the weather is for: the chosen place, else the device location, else null.
     */
    public LatLng getLocation() {
        if (weatherPlace != null) {
            return new LatLng(weatherPlace.getLatitude(), weatherPlace.getLongitude());
        }
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * With no point yet, the callback fails before this method returns, with the same no_location
     * error getForecast uses.
     */
    public void getToday(ObservationsTaskCallback callback) {
        LatLng latLng = getLocation();
        if (latLng == null) {
            callback.onObservationsFailed(new AerisError("no_location", "No location yet"));
            return;
        }
        new ObservationsTask(callback).requestClosest(latLng.latitude, latLng.longitude);
    }

    public void getTomorrow(ForecastsTaskCallback callback) {
        // Same point and failure path as the ten-day forecast, with a days value of 2 passed to
        // ForecastsTask.
        getForecast(2, callback);
    }

    /**
     * Fills forecastPeriodList with ten days before the callback hears of them.
     */
    public void get10DayForecast(final ForecastsTaskCallback callback) {
        getForecast(10, new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> responses) {
                // Cleared first so the list holds only the periods of this result; only the first
                // response is read.
                forecastPeriodList.clear();
                forecastPeriodList.addAll(responses.get(0).getPeriods());
                // The list is filled before the caller's callback runs, so it can read
                // forecastPeriodList there.
                callback.onForecastsLoaded(responses);
            }

            @Override
            public void onForecastsFailed(AerisError error) {
                callback.onForecastsFailed(error);
            }
        });
    }

    private void getForecast(int days, ForecastsTaskCallback callback) {
        LatLng latLng = getLocation();
        if (latLng == null) {
            callback.onForecastsFailed(new AerisError("no_location", "No location yet"));
            return;
        }
        new ForecastsTask(callback).requestClosest(latLng.latitude, latLng.longitude, days);
    }

    /**
     * Geocodes the weather's point off the main thread; the listener hears on the main thread.
     */
    public void getAddress(final AddressListener listener) {
        // The point is taken on the calling thread, so a later place change does not affect this
        // lookup.
        final LatLng latLng = getLocation();
        Single.fromCallable(new Callable<Address>() {
            @Override
            public Address call() throws Exception {
                // Throwing inside the callable sends a missing point to listener.onError on the
                // main thread, the same path as a geocoder failure.
                if (latLng == null) {
                    throw new IOException("No location yet");
                }
                // At most one result is asked for; the first is returned.
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    throw new IOException("No address found");
                }
                return addresses.get(0);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Address>() {
            @Override
            public void accept(Address address) {
                listener.onAddressReady(address);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // The listener takes an Exception, so a throwable that is not one, such as an
                // Error, is wrapped.
                listener.onError(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
            }
        });
    }

    /**
     * The same listener is only added once; it hears both location and unit changes.
     */
    public void addLocationListener(SettingsListener listener) {
        if (!settingsListeners.contains(listener)) {
            settingsListeners.add(listener);
        }
    }

    public void removeLocationListener(SettingsListener listener) {
        settingsListeners.remove(listener);
    }

    private void notifyLocationUpdate() {
        for (SettingsListener listener : new ArrayList<>(settingsListeners)) {
            listener.onLocationUpdate();
        }
    }

    // Parcelable: a fragment restored after process death gets a controller with the same
    // location, place and unit (it is not joined to the page's listeners).
    protected WeatherController(Parcel in) {
        // The constructor reads the stored unit, but the parcel's unit replaces it below; the rows
        // stay empty until init.
        this(null, (Location) in.readParcelable(Location.class.getClassLoader()));
        // The flag written by writeToParcel says whether the four place fields follow; reads must
        // keep the write order exactly.
        if (in.readInt() == 1) {
            weatherPlace = new WeatherPlace(in.readString(), in.readString(), in.readDouble(), in.readDouble());
        }
        weatherTemperature = celsius.unit.equals(in.readString()) ? celsius : fahrenheit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        // Writes 1 when a place follows and 0 when the device location is in use; order is
        // location, flag, id, name, latitude, longitude, unit.
        dest.writeInt(weatherPlace == null ? 0 : 1);
        if (weatherPlace != null) {
            dest.writeString(weatherPlace.getId());
            dest.writeString(weatherPlace.getName());
            dest.writeDouble(weatherPlace.getLatitude());
            dest.writeDouble(weatherPlace.getLongitude());
        }
        dest.writeString(weatherTemperature.unit);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild the controller through
     * the Parcel constructor.
     */
    public static final Creator<WeatherController> CREATOR = new Creator<WeatherController>() {
        @Override
        public WeatherController createFromParcel(Parcel in) {
            return new WeatherController(in);
        }

        @Override
        public WeatherController[] newArray(int size) {
            return new WeatherController[size];
        }
    };
}
