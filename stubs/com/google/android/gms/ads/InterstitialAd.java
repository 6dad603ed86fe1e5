package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' legacy InterstitialAd (19.x): a load succeeds at once and calls
 * onAdLoaded, unless a run sets failLoads, which makes loads call onAdFailedToLoad. show() draws
 * nothing; it calls onAdOpened then onAdClosed.
 */
public class InterstitialAd {
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final int ERROR_CODE_NO_FILL = 3;

    /** While true, every load fails with ERROR_CODE_NO_FILL. */
    public static volatile boolean failLoads;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = !failLoads;
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN));
        }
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
        l.onAdOpened();
        l.onAdClosed();
    }
}
