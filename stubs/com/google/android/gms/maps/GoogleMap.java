package com.google.android.gms.maps;

/** Stand-in for Play services' GoogleMap: a map handle handed to OnMapReadyCallback (no map is drawn here). */
public class GoogleMap {
}
