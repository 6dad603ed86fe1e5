package com.google.ads.consent;

/** Stand-in for the Consent SDK's ConsentStatus: the consent states the app reads and writes. */
public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED
}
