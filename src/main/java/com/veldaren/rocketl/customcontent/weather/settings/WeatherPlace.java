package com.veldaren.rocketl.customcontent.weather.settings;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A saved place of the weather page, kept in Realm, and its row in the settings list.
 */
public class WeatherPlace extends RealmObject implements WeatherSetting {
    @PrimaryKey
    private String id;
    private String name;
    private double latitude;
    private double longitude;

    public WeatherPlace() {
    }

    public WeatherPlace(String id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
