package com.facebook.ads;

import android.content.Context;

/** Stand-in for Audience Network's AudienceNetworkAds: initialising does nothing. */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
