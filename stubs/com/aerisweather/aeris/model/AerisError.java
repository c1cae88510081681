package com.aerisweather.aeris.model;

/** Stand-in for the Aeris weather SDK's error of a failed request. */
public class AerisError {
    public String code;
    public String description;

    public AerisError(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
