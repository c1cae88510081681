package com.aerisweather.aeris.response;

import com.aerisweather.aeris.model.Observation;

/** Stand-in for the Aeris weather SDK's observations response of one place. */
public class ObservationResponse {
    private final Observation observation;

    public ObservationResponse(Observation observation) {
        this.observation = observation;
    }

    public Observation getObservation() {
        return observation;
    }
}
