package com.aerisweather.aeris.maps;

import android.app.Activity;

import com.aerisweather.aeris.tiles.AerisAmp;

/** Stand-in for the Aeris weather SDK's map options: holds the layer set. */
public class AerisMapOptions {
    private AerisAmp aerisAmp;

    public void setAerisAMP(AerisAmp aerisAmp) {
        this.aerisAmp = aerisAmp;
    }

    public AerisAmp getAerisAMP() {
        return aerisAmp;
    }

    public void saveMapPreferences(Activity activity) {
    }
}
