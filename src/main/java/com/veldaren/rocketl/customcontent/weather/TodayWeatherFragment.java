/*
 * Shows the current observed weather for the location held by a WeatherController, with a
 * scrolling feed list below it. The controller comes in as a parcelable argument and is read back
 * in onCreateView, which also binds the header views. onViewCreated requests today's observation
 * and then sets up the list. The observation callback fills the date, temperature, feels-like,
 * icon and summary, then asks the controller for an address to show the city. While resumed the
 * fragment is registered as a settings listener, so a location or unit change triggers a new
 * request. The feed controller reports list changes through the FeedInterface methods, which
 * forward them to the adapter.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.app.Fragment;
import android.location.Address;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aerisweather.aeris.communication.loaders.ObservationsTaskCallback;
import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.model.Observation;
import com.aerisweather.aeris.response.ObservationResponse;
import com.aerisweather.aeris.util.FileUtil;
import com.facebook.FacebookSdk;
import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener;
import com.xdev.messenger.plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TodayWeatherFragment extends Fragment implements FeedInterface, WeatherController.SettingsListener, WeatherFeedController.Callback {

    /**
     * Gives text such as "March 05, 02:30 PM"; Locale.US keeps month names and AM/PM in English
     * whatever the device locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, hh:mm aa", Locale.US);

    TextView dateTv;

    TextView locationTv;

    TextView tempTv;

    TextView feelTv;

    TextView iconSubTv;

    ImageView iconIv;

    ImageView backgroundIv;

    RecyclerView recyclerView;

    /**
     * Holds the source of observations, addresses, the unit choice and listener registration; it
     * is only set from the arguments, so instances must be built through newInstance.
     */
    WeatherController weatherController;
    private WeatherFeedController weatherFeedController;
    private WeatherFeedAdapter weatherFeedAdapter;
    /**
     * Taken once in onCreateView, so requests started later by location or unit updates still show
     * the time the view was made.
     */
    private Date currentDate;

    public static TodayWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        // The key "wc" must match the one read back in onCreateView.
        args.putParcelable("wc", wc);
        TodayWeatherFragment fragment = new TodayWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weatherController = getArguments().getParcelable("wc");
        View view = inflater.inflate(R.layout.fragment_weather_today, container, false);
        dateTv = (TextView) view.findViewById(R.id.today_weather_date_tv);
        locationTv = (TextView) view.findViewById(R.id.today_weather_location_tv);
        tempTv = (TextView) view.findViewById(R.id.today_weather_temp_tv);
        feelTv = (TextView) view.findViewById(R.id.today_weather_feel_tv);
        iconSubTv = (TextView) view.findViewById(R.id.today_weather_iconsub_tv);
        iconIv = (ImageView) view.findViewById(R.id.today_weather_icon_iv);
        backgroundIv = (ImageView) view.findViewById(R.id.today_weather_bg_iv);
        recyclerView = (RecyclerView) view.findViewById(R.id.today_weather_rv);

        currentDate = Calendar.getInstance().getTime();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getToday only touches the header views, so it does not depend on the list setup that
        // follows.
        getToday();
        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so this fragment is registered as a settings
        // listener only between onResume and onPause.
        weatherController.addLocationListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener(this);
    }

    private void getToday() {
        weatherController.getToday(new ObservationsTaskCallback() {
            @Override
            public void onObservationsLoaded(List<ObservationResponse> observationResponses) {
                // A null or empty result returns early and leaves whatever the views already show;
                // the failure callback below does nothing, with the same effect.
                if (observationResponses == null || observationResponses.isEmpty()) {
                    return;
                }

                // Only the first response is used. The unit is read from the controller at display
                // time, e.g. isCelsius() true with tempC 21 shows 21 followed by tempUnit().
                final Observation observation = observationResponses.get(0).getObservation();
                TodayWeatherFragment.this.dateTv.setText(sdf.format(currentDate));
                TodayWeatherFragment.this.feelTv.setText("Feels like " + (weatherController.isCelsius() ? observation.feelslikeC : observation.feelslikeF) + weatherController.tempUnit());
                TodayWeatherFragment.this.tempTv.setText(String.valueOf((weatherController.isCelsius() ? observation.tempC : observation.tempF) + weatherController.tempUnit()));
                // Maps the icon name in the observation to a drawable resource of the same name,
                // using the application context from FacebookSdk.
                TodayWeatherFragment.this.iconIv.setImageResource(FileUtil.getDrawableByName(observation.icon, FacebookSdk.getApplicationContext()));
                TodayWeatherFragment.this.iconSubTv.setText(observation.weatherShort);

                // The city lookup starts only after an observation has been shown.
                fetchGeocodedLocation(observation);
            }

            @Override
            public void onObservationsFailed(AerisError error) {

            }
        });
    }

    /**
     * Wires the list, its scroll listener, its adapter and the feed controller, which calls back
     * into this fragment.
     */
    void initRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layout);

        // The listener receives the same layout manager as the list, so it can follow the scroll
        // position and call onLoadMore as the end is reached.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layout) {
            @Override
            public void onLoadMore(int current_page) {
                // The page number is not passed on. Paging is left to weatherFeedController.
                weatherFeedController.loadMoreFeaturedContent();
            }
        });

        weatherFeedAdapter = new WeatherFeedAdapter(this);
        recyclerView.setAdapter(weatherFeedAdapter);
        // Assigned after the scroll listener is attached; the listener dereferences this field
        // only when it fires. getFeedItems reads it too.
        weatherFeedController = new WeatherFeedController(this);
    }

    private void fetchGeocodedLocation(Observation observation) {
        weatherController.getAddress(new WeatherController.AddressListener() {
            @Override
            public void onAddressReady(Address address) {
                String cityName = address.getLocality();
                locationTv.setText(cityName);
                // Makes the row visible again after an earlier error hid it.
                locationTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                // Hides the whole location line rather than showing stale or blank text.
                locationTv.setVisibility(View.GONE);
            }
        });
    }


    // START FeedInterface Overrides
    @Override
    public List<SearchItem> getFeedItems() {
        // Returns the controller's own list object, so the positions passed to the notify methods
        // below index into this same list.
        return weatherFeedController.items;
    }

    @Override
    public void notifyAdapterOfNewItem(int position) {
        // The notify methods pass positions and counts to the adapter unchanged.
        weatherFeedAdapter.notifyItemInserted(position);
    }

    @Override
    public void notifyAdapterOfChange(int position) {
        weatherFeedAdapter.notifyItemChanged(position);
    }

    @Override
    public void notifyAdapterOfRemovedItem(int position) {
        weatherFeedAdapter.notifyItemRemoved(position);
    }

    @Override
    public void notifyAdapterOfRangeInserted(int position, int itemCount) {
        weatherFeedAdapter.notifyItemRangeInserted(position, itemCount);
    }

    @Override
    public String getOpenSource() {
        return "";
    }
    // END FeedInterface Overrides

    // START SettingsListener Overrides
    @Override
    public void onLocationUpdate() {
        // Both settings callbacks simply rerun the request, because the unit and location are read
        // from the controller each time the result is shown.
        getToday();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature) {
        getToday();
    }
    // END SettingsListener Overrides
}
