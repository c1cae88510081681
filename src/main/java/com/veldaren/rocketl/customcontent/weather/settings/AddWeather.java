package com.veldaren.rocketl.customcontent.weather.settings;

/**
 * The "Add New Location" row: opens the place picker.
 */
public class AddWeather implements WeatherSetting {
}
