package com.mopub.common.logging;

/** Stand-in for MoPub's MoPubLog: only the log level an SDK configuration names. */
public final class MoPubLog {
    private MoPubLog() {
    }

    public enum LogLevel {
        INFO
    }
}
