package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (17.x and later): keeps in memory the user id, the collection
 * flag, logs, custom keys and recorded exceptions, for a test to read. Exceptions recorded while
 * collection is off also wait in the unsent list until sendUnsentReports().
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private String userId;
    private boolean collectionEnabled = true;
    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private final List<Throwable> unsentExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void sendUnsentReports() {
        unsentExceptions.clear();
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        recordedExceptions.add(throwable);
        if (!collectionEnabled) {
            unsentExceptions.add(throwable);
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Exceptions recorded while collection was off and not sent since (the live list). */
    public List<Throwable> getUnsentExceptions() {
        return unsentExceptions;
    }

    /** Log lines so far, in order (the live list). */
    public List<String> getLogs() {
        return logs;
    }

    /** Custom keys set so far (the live map). */
    public Map<String, String> getCustomKeys() {
        return customKeys;
    }

    /** Exceptions recorded so far, in order (the live list). */
    public List<Throwable> getRecordedExceptions() {
        return recordedExceptions;
    }
}
