package com.aerisweather.aeris.communication.loaders;

import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.response.ObservationResponse;

import java.util.List;

/** Stand-in for the Aeris weather SDK's observations callback, called on the main thread. */
public interface ObservationsTaskCallback {
    void onObservationsLoaded(List<ObservationResponse> responses);

    void onObservationsFailed(AerisError error);
}
