/*
 * Holds the deal parameters (preset mode, difficulty, deal-by, Vegas scoring, simple mode and
 * seed) and moves them between the object and the app preferences. loadParams reads them. When no
 * valid presetMode is stored, it first converts the legacy settings through
 * migratePresetModesFromLegacy. It also forces the difficulty into 1..5. storeParams writes the
 * values back, and enforceRandomPresetMode persists only RANDOM mode.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;

public class InitialGameState {
    /**
     * Stays null until loadParams, migratePresetModesFromLegacy or enforceRandomPresetMode sets
     * it. storeParams calls name() on it.
     */
    PresetMode presetMode;
    public int difficultyLevel;

    public int dealBy;
    public boolean isVegas;
    public boolean pyramidSimple;
    public long seed;

    /**
     * Migrate the legacy preset modes from "queeniegameLevel" and "queenieincSeed" to the new
     * "presetMode" and "difficultyLevel1To5" preferences and return the difficulty level.
     */
    public int migratePresetModesFromLegacy() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        // A missing level defaults to 3, and a non-numeric string makes parseInt throw. The legacy
        // keys are removed before mapping, so a later load finds no legacy values.
        int level = Integer.parseInt(prefs.getString("queeniegameLevel", String.valueOf(3)));

        boolean incSeed = prefs.getBoolean("queenieincSeed", false);

        edit
                .remove("queeniegameLevel")
                .remove("queenieincSeed")
                .apply();

        // Level 0 maps to RANDOM, 6 to CUSTOM, and any other level to DIFFICULTY with that level.
        // The incremental flag takes precedence over all of these.
        boolean isRandom = (level == 0);
        boolean isUserDefinedPack = (level == 6);
        if (incSeed) {
            // INCREMENTAL keeps the current difficultyLevel field, which is 0 on a fresh instance;
            // loadParams then resets it to 3 without a report.
            presetMode = PresetMode.INCREMENTAL;
        } else if (isRandom) {
            presetMode = PresetMode.RANDOM;
            this.difficultyLevel = 3;
        } else if (isUserDefinedPack) {
            presetMode = PresetMode.CUSTOM;
            this.difficultyLevel = 3;
        } else {
            presetMode = PresetMode.DIFFICULTY;
            this.difficultyLevel = level;
        }

        edit.putString("presetMode", presetMode.name());
        edit.putInt("difficultyLevel1To5", this.difficultyLevel).apply();
        return this.difficultyLevel;
    }

    public void enforceRandomPresetMode() {
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        presetMode = PresetMode.RANDOM;
        edit.putString("presetMode", presetMode.name()).apply();
    }

    /**
     * With storeSeed false, the seed is not written; instead the field is refreshed from the
     * stored seed, which defaults to 1.
     */
    public void storeParams(boolean storeSeed) {
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();
        edit.putString("queeniedealBy", Integer.toString(dealBy));
        edit.putString("presetMode", presetMode.name());
        edit.putInt("difficultyLevel1To5", difficultyLevel);
        edit.putBoolean("queeniescoringVegas", isVegas);
        if (D.pyramidGame) {
            edit.putBoolean("pyramidsimple", pyramidSimple);
        }
        if (storeSeed) {
            edit.putLong("queenieseed", seed);
        } else {
            seed = CardGameApplication.getAppPrefs().getLong("queenieseed", 1);
        }
        edit.apply();
    }

    public void loadParams() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        try {
            // A missing key yields LEGACY, which triggers migration. An unknown name makes valueOf
            // throw; this is reported and also treated as LEGACY.
            presetMode = PresetMode.valueOf(prefs.getString("presetMode", PresetMode.LEGACY.name()));
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            presetMode = PresetMode.LEGACY;
        }
        final int defaultDifficulty = 3;
        if (presetMode != PresetMode.LEGACY) {
            difficultyLevel = prefs.getInt("difficultyLevel1To5", defaultDifficulty);
        } else {
            // migrate the legacy modes properly
            difficultyLevel = migratePresetModesFromLegacy();
        }
        if (presetMode == PresetMode.INCREMENTAL) {
            if (difficultyLevel < 1 || difficultyLevel > 5) {
                // in incremental mode an out-of-range level is reset without a report
                difficultyLevel = defaultDifficulty;
            }
        }
        // In any other mode, a level outside 1..5, for example 7 from a legacy setting, is
        // reported and reset to 3.
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("difficultyLevel out of bounds: " + difficultyLevel);
            difficultyLevel = defaultDifficulty;
        }

        dealBy = Integer.parseInt(prefs.getString("queeniedealBy", "1"));
        // Vegas scoring applies only when D.klondikeGame is set, and pyramidSimple is forced true
        // whenever D.pyramidGame is not set.
        isVegas = D.klondikeGame && prefs.getBoolean("queeniescoringVegas", false);
        pyramidSimple = (!D.pyramidGame) || prefs.getBoolean("pyramidsimple", true);
        seed = prefs.getLong("queenieseed", 1);

    }

}
