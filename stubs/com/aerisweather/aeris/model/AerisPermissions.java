package com.aerisweather.aeris.model;

/** Stand-in for the Aeris weather SDK's account permissions handed to the map layer callback. */
public class AerisPermissions {
}
