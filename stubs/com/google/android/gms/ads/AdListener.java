package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener (19.x): the callbacks an InterstitialAd makes; each does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
