package com.google.ads.consent;

/** Stand-in for the Consent SDK's ConsentInfoUpdateListener: the outcome of a consent info update. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
