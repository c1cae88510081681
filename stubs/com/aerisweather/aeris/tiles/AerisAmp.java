package com.aerisweather.aeris.tiles;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Aeris weather SDK's map layer set: keeps the names of the active layers. */
public class AerisAmp {
    private final List<String> activeMapLayers = new ArrayList<>();

    public AerisAmp(String clientId, String clientSecret) {
    }

    public void getPermissibleLayers(boolean refresh) {
    }

    public void setLayer(AerisAmpLayer layer) {
    }

    public void setLayerFromName(String name) {
        activeMapLayers.add(name);
    }

    public void setLayerFromId(String id) {
        activeMapLayers.add(id);
    }

    public List<String> getActiveMapLayers() {
        return activeMapLayers;
    }

    public void setDefaultLayers() {
        activeMapLayers.add("radar");
    }
}
