package com.aerisweather.aeris.model;

/** Stand-in for the Aeris weather SDK's current observation: the fields the app reads. */
public class Observation {
    public Integer tempC;
    public Integer tempF;
    public Integer feelslikeC;
    public Integer feelslikeF;
    public String icon;
    public String weatherShort;
}
