package com.mopub.common;

import android.content.Context;

/** Stand-in for MoPub's MoPub entry point: initialising keeps the configuration and tells the listener at once. */
public final class MoPub {
    private static volatile SdkConfiguration configuration;

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        configuration = sdkConfiguration;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static boolean isSdkInitialized() {
        return configuration != null;
    }

    /** The configuration of the last initializeSdk, or null before any. */
    public static SdkConfiguration getConfiguration() {
        return configuration;
    }
}
