/*
 * Shows a multi-day forecast list for the WeatherController passed in the fragment arguments.
 * onCreateView reads the controller, attaches a ForecastAdapter bound to it and requests the
 * forecast. The load callback only tells the adapter to redraw, since the adapter reads the
 * controller's list itself. Between onResume and onPause the fragment is registered as a settings
 * listener, and a location or unit change requests the forecast again.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aerisweather.aeris.communication.loaders.ForecastsTaskCallback;
import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.response.ForecastsResponse;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.xdev.messenger.plus.R;

import java.util.List;

public class ForecastWeatherFragment extends Fragment implements WeatherController.SettingsListener {
    RecyclerView recyclerView;
    WeatherController weatherController;
    private ForecastAdapter forecastAdapter;

    /**
     * The controller is stored as a Parcelable under "wc", so the framework can rebuild the
     * fragment with its arguments. onCreateView reads it back from there.
     */
    public static ForecastWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable( "wc", wc );
        ForecastWeatherFragment fragment = new ForecastWeatherFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the adapter is built, because the adapter keeps this reference for its
        // whole life.
        this.weatherController = getArguments().getParcelable( "wc" );
        View v = inflater.inflate( R.layout.fragment_weather_forecast, container, false );

        this.recyclerView = (RecyclerView) v.findViewById( R.id.forecast_rv );
        recyclerView.setLayoutManager(new LinearLayoutManager( getActivity()));
        forecastAdapter = new ForecastAdapter( weatherController );
        recyclerView.setAdapter( forecastAdapter );


        getForecast();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so the controller calls back only while
        // the fragment is resumed.
        weatherController.addLocationListener( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener( this );
    }

    private void getForecast() {

        // The response list passed to the callback is ignored; the adapter redraws from the
        // controller's own list. A failure is dropped, and the rows keep what they showed before.
        weatherController.get10DayForecast(new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> list) {
                forecastAdapter.notifyDataSetChanged();
            }

            @Override
            public void onForecastsFailed(AerisError aerisError) {

            }
        });
    }

    @Override
    public void onLocationUpdate() {
        getForecast();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature) {
        getForecast();
    }
}
