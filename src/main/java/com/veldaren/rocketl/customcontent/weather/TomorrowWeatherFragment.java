/*
 * Shows tomorrow's forecast for the location held by a WeatherController, with no feed list. It
 * follows the same steps as the today screen: the controller is read from the arguments in
 * onCreateView, the forecast is requested in onViewCreated, and the fragment listens for settings
 * changes between onResume and onPause. When a forecast arrives it fills the date, average,
 * feels-like, max and min temperatures, icon and summary, then looks up the city name. A location
 * or unit change reruns the request.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.app.Fragment;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aerisweather.aeris.communication.loaders.ForecastsTaskCallback;
import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.model.ForecastPeriod;
import com.aerisweather.aeris.response.ForecastsResponse;
import com.aerisweather.aeris.util.FileUtil;
import com.facebook.FacebookSdk;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.xdev.messenger.plus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TomorrowWeatherFragment extends Fragment implements WeatherController.SettingsListener {

    /**
     * Parses the forecast period's dateTimeISO; the Z pattern accepts offsets written like -0500,
     * and text that does not match raises ParseException, which hides the date line.
     */
    SimpleDateFormat ISO_SDK = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    /**
     * The result goes after "Tomorrow, ", giving for example "Tomorrow, March 06".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.US);

    TextView dateTv;

    TextView locationTv;

    TextView tempTv;

    TextView feelTv;

    TextView hiloTv;

    TextView iconSubTv;

    ImageView iconIv;

    ImageView backgroundIv;

    WeatherController weatherController;

    public static TomorrowWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable("wc", wc);
        TomorrowWeatherFragment fragment = new TomorrowWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weatherController = getArguments().getParcelable("wc");
        View view = inflater.inflate(R.layout.fragment_weather_tomorrow, container, false);
        dateTv = (TextView) view.findViewById(R.id.tomorrow_weather_date_tv);
        locationTv = (TextView) view.findViewById(R.id.tomorrow_weather_location_tv);
        tempTv = (TextView) view.findViewById(R.id.tomorrow_weather_temp_tv);
        feelTv = (TextView) view.findViewById(R.id.tomorrow_weather_feel_tv);
        hiloTv = (TextView) view.findViewById(R.id.tomorrow_weather_hi_lo_tv);
        iconSubTv = (TextView) view.findViewById(R.id.tomorrow_weather_iconsub_tv);
        iconIv = (ImageView) view.findViewById(R.id.tomorrow_weather_icon_iv);
        backgroundIv = (ImageView) view.findViewById(R.id.tomorrow_weather_bg_iv);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTomorrow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so settings changes reach this fragment
        // only in that window.
        weatherController.addLocationListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener(this);
    }

    private void getTomorrow() {
        weatherController.getTomorrow(new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> forecastsResponses) {
                // A null or empty result leaves the views unchanged, as does a failed request.
                if (forecastsResponses == null || forecastsResponses.isEmpty()) {
                    return;
                }

                ForecastsResponse response = forecastsResponses.get(0);
                // Reads the period at index 1 of the first response, not index 0, and shows it as
                // tomorrow.
                final ForecastPeriod observation = response.getPeriod(1);

                // A date that cannot be parsed hides the date line, but the steps after the catch
                // still fill the other fields.
                try {
                    TomorrowWeatherFragment.this.dateTv.setText(String.format("Tomorrow, %s", sdf.format(ISO_SDK.parse(observation.dateTimeISO))));
                } catch (ParseException e) {
                    e.printStackTrace();
                    TomorrowWeatherFragment.this.dateTv.setVisibility(View.GONE);
                }

                // Each figure picks the C or F field from isCelsius() and appends tempUnit(); e.g.
                // feelslikeF 68 with Fahrenheit selected gives "Feels like 68" followed by the
                // unit.
                TomorrowWeatherFragment.this.feelTv.setText(String.format("Feels like %s%s", (weatherController.isCelsius() ? observation.feelslikeC : observation.feelslikeF), weatherController.tempUnit()));
                // Built from four format arguments, e.g. max 25 and min 14 in Celsius give "Max
                // 25", the unit, " • Min 14", the unit.
                TomorrowWeatherFragment.this.hiloTv.setText(String.format("Max %s%s • Min %s%s", weatherController.isCelsius() ? observation.maxTempC : observation.maxTempF, weatherController.tempUnit(), weatherController.isCelsius() ? observation.minTempC : observation.minTempF, weatherController.tempUnit()));
                // The main figure is the period's average temperature.
                TomorrowWeatherFragment.this.tempTv.setText(String.format("%s%s", weatherController.isCelsius() ? observation.avgTempC : observation.avgTempF, weatherController.tempUnit()));
                TomorrowWeatherFragment.this.iconIv.setImageResource(FileUtil.getDrawableByName(observation.icon, FacebookSdk.getApplicationContext()));
                TomorrowWeatherFragment.this.iconSubTv.setText(observation.weather);

                // The city lookup runs only after a forecast has been shown.
                fetchGeocodedLocation(observation);
            }

            @Override
            public void onForecastsFailed(AerisError error) {

            }
        });
    }

    private void fetchGeocodedLocation(ForecastPeriod observation) {
        weatherController.getAddress(new WeatherController.AddressListener() {
            @Override
            public void onAddressReady(Address address) {
                String cityName = address.getLocality();
                locationTv.setText(cityName);
                locationTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                // Hides the location line; a later successful lookup makes it visible again.
                locationTv.setVisibility(View.GONE);
            }
        });
    }

    // START SettingsListener Overrides
    @Override
    public void onLocationUpdate() {
        // Both settings callbacks rerun the request so the new location or unit is used.
        getTomorrow();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature) {
        getTomorrow();
    }
    // END SettingsListener Overrides
}
