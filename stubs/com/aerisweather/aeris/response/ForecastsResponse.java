package com.aerisweather.aeris.response;

import com.aerisweather.aeris.model.ForecastPeriod;

import java.util.List;

/** Stand-in for the Aeris weather SDK's forecasts response of one place: its daily periods. */
public class ForecastsResponse {
    private final List<ForecastPeriod> periods;

    public ForecastsResponse(List<ForecastPeriod> periods) {
        this.periods = periods;
    }

    public List<ForecastPeriod> getPeriods() {
        return periods;
    }

    public ForecastPeriod getPeriod(int index) {
        return periods.get(index);
    }
}
