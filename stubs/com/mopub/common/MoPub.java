package com.mopub.common;

import android.content.Context;

/** Stand-in for MoPub's MoPub entry point: initialising tells the listener at once. */
public final class MoPub {
    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        listener.onInitializationFinished();
    }
}
