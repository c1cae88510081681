package com.aerisweather.aeris.tiles;

/** Stand-in for the Aeris weather SDK's map layer. */
public class AerisAmpLayer {
}
