package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * The "Use Current Location" row: weather for the device's location.
 */
public class CurrentLocationWeather implements WeatherSetting {
}
