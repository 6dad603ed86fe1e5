package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services' GoogleApiAvailability: reports the services present unless a run says otherwise. */
public class GoogleApiAvailability {
    /** What isGooglePlayServicesAvailable answers; a run may set another ConnectionResult code. */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
