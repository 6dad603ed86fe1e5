package com.mopub.mobileads;

import android.app.Activity;

/**
 * Stand-in for MoPub's MoPubInterstitial: a load succeeds at once and calls onInterstitialLoaded,
 * unless a run sets failLoads, which makes loads call onInterstitialFailed with NO_FILL. show()
 * draws nothing; it calls onInterstitialShown then onInterstitialDismissed.
 */
public class MoPubInterstitial {
    /** While true, every load fails with MoPubErrorCode.NO_FILL. */
    public static volatile boolean failLoads;

    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (destroyed) {
            return;
        }
        ready = !failLoads;
        if (ready) {
            listener.onInterstitialLoaded(this);
        } else {
            listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready || destroyed) {
            return false;
        }
        ready = false;
        listener.onInterstitialShown(this);
        listener.onInterstitialDismissed(this);
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }

    /** The callbacks a MoPubInterstitial makes. */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
