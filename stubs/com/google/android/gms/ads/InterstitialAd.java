package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' legacy InterstitialAd (19.x): a load succeeds at once and calls
 * onAdLoaded, unless a run sets failLoads, which makes loads call onAdFailedToLoad. show() draws
 * nothing; it calls onAdOpened then onAdClosed.
 */
public class InterstitialAd {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    public static final int ERROR_CODE_NO_FILL = 3;

    /** While true, every load fails with ERROR_CODE_NO_FILL. */
    public static volatile boolean failLoads;

    private String adUnitId;
    private AdListener listener;
    private AdRequest lastRequest;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        loaded = !failLoads;
        AdListener l = listener;
        if (l == null) {
            return;
        }
        if (loaded) {
            l.onAdLoaded();
        } else {
            l.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN));
        }
    }

    /** The request of the last load, or null before any. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdListener l = listener;
        if (l != null) {
            l.onAdOpened();
        }
        l = listener;
        if (l != null) {
            l.onAdClosed();
        }
    }
}
