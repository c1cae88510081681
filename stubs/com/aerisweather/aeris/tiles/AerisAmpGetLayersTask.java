package com.aerisweather.aeris.tiles;

import android.os.AsyncTask;

import com.aerisweather.aeris.model.AerisPermissions;

import java.util.ArrayList;

/** Stand-in for the Aeris weather SDK's map layer list loader: answers with no layers. */
public class AerisAmpGetLayersTask extends AsyncTask<Void, Void, ArrayList<AerisAmpLayer>> {
    private final AerisAmpOnGetLayersTaskCompleted callback;

    public AerisAmpGetLayersTask(AerisAmpOnGetLayersTaskCompleted callback, AerisAmp aerisAmp) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<AerisAmpLayer> doInBackground(Void... voids) {
        // Returns no layers, whereas the SDK's task loads the layers the account may use.
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(ArrayList<AerisAmpLayer> layers) {
        callback.onAerisAmpGetLayersTaskCompleted(layers, new AerisPermissions());
    }
}
