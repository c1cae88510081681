package com.aerisweather.aeris.communication.loaders;

import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.response.ForecastsResponse;

import java.util.List;

/** Stand-in for the Aeris weather SDK's forecasts callback, called on the main thread. */
public interface ForecastsTaskCallback {
    void onForecastsLoaded(List<ForecastsResponse> responses);

    void onForecastsFailed(AerisError error);
}
