package com.mopub.mobileads;

/** Stand-in for MoPub's MoPubErrorCode: why an interstitial failed. */
public enum MoPubErrorCode {
    NO_FILL
}
