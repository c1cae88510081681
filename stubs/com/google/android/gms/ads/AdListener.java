package com.google.android.gms.ads;

/** Stand-in for AdMob's AdListener: told whether an ad loaded. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
