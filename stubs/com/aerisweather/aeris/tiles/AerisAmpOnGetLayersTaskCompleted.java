package com.aerisweather.aeris.tiles;

import com.aerisweather.aeris.model.AerisPermissions;

import java.util.ArrayList;

/** Stand-in for the Aeris weather SDK's callback of the map layer list. */
public interface AerisAmpOnGetLayersTaskCompleted {
    void onAerisAmpGetLayersTaskCompleted(ArrayList<AerisAmpLayer> layers, AerisPermissions permissions);
}
