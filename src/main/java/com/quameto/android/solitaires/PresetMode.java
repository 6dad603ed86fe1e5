package com.quameto.android.solitaires;

/**
 * How the next deal is chosen. Stored by name under the preference "presetMode", so the names
 * are a storage format.
 */
public enum PresetMode {
    LEGACY, INCREMENTAL, RANDOM, CUSTOM, DIFFICULTY
}
