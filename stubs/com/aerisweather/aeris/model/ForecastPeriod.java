package com.aerisweather.aeris.model;

/** Stand-in for the Aeris weather SDK's forecast period (one day): the fields the app reads. */
public class ForecastPeriod {
    public String dateTimeISO;
    public String icon;
    public String weather;
    public Integer feelslikeC;
    public Integer feelslikeF;
    public Integer maxTempC;
    public Integer maxTempF;
    public Integer minTempC;
    public Integer minTempF;
    public Integer avgTempC;
    public Integer avgTempF;
}
