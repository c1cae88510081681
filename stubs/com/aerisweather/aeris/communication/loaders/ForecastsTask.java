package com.aerisweather.aeris.communication.loaders;

import android.os.AsyncTask;

import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.response.ForecastsResponse;

import java.util.Collections;

/**
 * Stand-in for the Aeris weather SDK's forecasts loader: answers off the main thread with up to
 * {@code limit} daily periods (index 0 today) of the data file's place nearest to the point.
 */
public class ForecastsTask {
    private final ForecastsTaskCallback callback;

    public ForecastsTask(ForecastsTaskCallback callback) {
        this.callback = callback;
    }

    public void requestClosest(final double lat, final double lon, final int limit) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    return new ForecastsResponse(AerisPlaces.days(AerisPlaces.closest(lat, lon), limit));
                } catch (Exception e) {
                    return new AerisError("load_failed", String.valueOf(e));
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof AerisError) {
                    callback.onForecastsFailed((AerisError) result);
                } else {
                    callback.onForecastsLoaded(Collections.singletonList((ForecastsResponse) result));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
