package com.google.android.gms.ads;

/** Stand-in for AdMob's AdRequest: what an AdView loads (test devices change nothing here). */
public final class AdRequest {

    AdRequest() {
    }

    /** Builds a request. */
    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
