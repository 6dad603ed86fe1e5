package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

/** Stand-in for MoPub's SdkConfiguration: what the SDK is initialised with (nothing is kept). */
public class SdkConfiguration {
    private SdkConfiguration() {
    }

    public static final class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
