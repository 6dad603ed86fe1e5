package com.mopub.common;

/** Stand-in for MoPub's SdkInitializationListener: told when MoPub.initializeSdk has finished. */
public interface SdkInitializationListener {
    void onInitializationFinished();
}
