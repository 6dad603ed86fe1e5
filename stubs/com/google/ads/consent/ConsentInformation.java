package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Consent SDK's ConsentInformation: answers with the location and consent status
 * a run sets in the static fields below. An update calls the listener's
 * onConsentInfoUpdated(consentStatus) at once, on the calling thread.
 */
public class ConsentInformation {
    /** Whether the request comes from the EEA or an unknown location. */
    public static volatile boolean inEeaOrUnknown;
    /** The stored consent status; the app's setConsentStatus writes it too. */
    public static volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(consentStatus);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }
}
