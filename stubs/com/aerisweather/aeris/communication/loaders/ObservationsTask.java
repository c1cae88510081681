package com.aerisweather.aeris.communication.loaders;

import android.os.AsyncTask;

import com.aerisweather.aeris.model.AerisError;
import com.aerisweather.aeris.response.ObservationResponse;

import java.util.Collections;

/**
 * Stand-in for the Aeris weather SDK's observations loader: answers off the main thread with the
 * current observation of the data file's place nearest to the point, no network.
 */
public class ObservationsTask {
    private final ObservationsTaskCallback callback;

    public ObservationsTask(ObservationsTaskCallback callback) {
        this.callback = callback;
    }

    public void requestClosest(final double lat, final double lon) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    return new ObservationResponse(AerisPlaces.observation(AerisPlaces.closest(lat, lon)));
                } catch (Exception e) {
                    return new AerisError("load_failed", String.valueOf(e));
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof AerisError) {
                    callback.onObservationsFailed((AerisError) result);
                } else {
                    callback.onObservationsLoaded(Collections.singletonList((ObservationResponse) result));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
