/*
 * Loads places.json once, lazily and under the class lock, and picks the place with the smallest
 * central angle to the given point. It turns that place's data into an Observation, or into daily
 * ForecastPeriods dated one day apart from today at 07:00 in the place's zone. Fahrenheit values
 * are rounded, so 21 °C gives 69.8, which rounds to 70.
 */
package com.aerisweather.aeris.communication.loaders;

import com.aerisweather.aeris.model.ForecastPeriod;
import com.aerisweather.aeris.model.Observation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The weather the Aeris stand-in answers with: the place of places.json (beside this class)
 * nearest to the requested point, its current observation and its daily periods from today on,
 * in the place's own time zone, each temperature in Celsius and Fahrenheit.
 */
class AerisPlaces {

    private static JSONArray places;

    static synchronized JSONObject closest(double lat, double lon) throws IOException, JSONException {
        if (places == null) {
            try (InputStream in = AerisPlaces.class.getResourceAsStream("places.json")) {
                places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = distance(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    /** Central angle between two points (spherical law of cosines), in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(lon2 - lon1));
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    static Observation observation(JSONObject place) throws JSONException {
        JSONObject now = place.getJSONObject("now");
        Observation o = new Observation();
        o.tempC = now.getInt("tempC");
        o.tempF = fahrenheit(o.tempC);
        o.feelslikeC = now.getInt("feelslikeC");
        o.feelslikeF = fahrenheit(o.feelslikeC);
        o.icon = now.getString("icon");
        o.weatherShort = now.getString("weather");
        return o;
    }

    /** Up to {@code limit} days, index 0 today; each row of "days" is [icon, weather, maxC, minC]. */
    static List<ForecastPeriod> days(JSONObject place, int limit) throws JSONException {
        TimeZone zone = TimeZone.getTimeZone(place.getString("tz"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'07:00:00Z", Locale.US);
        iso.setTimeZone(zone);
        Calendar day = Calendar.getInstance(zone);
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        JSONArray days = place.getJSONArray("days");
        List<ForecastPeriod> periods = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, days.length()); i++) {
            JSONArray row = days.getJSONArray(i);
            ForecastPeriod p = new ForecastPeriod();
            p.dateTimeISO = iso.format(day.getTime());
            p.icon = row.getString(0);
            p.weather = row.getString(1);
            p.maxTempC = row.getInt(2);
            p.minTempC = row.getInt(3);
            p.avgTempC = Math.round((p.maxTempC + p.minTempC) / 2f);
            p.feelslikeC = p.avgTempC;
            p.maxTempF = fahrenheit(p.maxTempC);
            p.minTempF = fahrenheit(p.minTempC);
            p.avgTempF = fahrenheit(p.avgTempC);
            p.feelslikeF = fahrenheit(p.feelslikeC);
            periods.add(p);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return periods;
    }

    static int fahrenheit(int celsius) {
        return Math.round(celsius * 9 / 5f + 32);
    }
}
