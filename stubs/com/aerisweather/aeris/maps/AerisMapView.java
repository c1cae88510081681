package com.aerisweather.aeris.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.aerisweather.aeris.tiles.AerisAmp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Aeris weather SDK's map view: a plain empty view. No map is drawn here, so
 * getMapAsync never calls back and getMap stays null.
 */
public class AerisMapView extends FrameLayout {
    private GoogleMap map;

    public AerisMapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
    }

    public void init(GoogleMap googleMap) {
        map = googleMap;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void hideAnimationButton() {
    }

    public void setUseMapOptions(boolean use) {
    }

    public void addLayer(AerisAmp aerisAmp) {
    }

    public void moveToLocation(LatLng latLng, float zoom) {
    }
}
