/*
 * Holds the solitaire game state for three modes (0 normal play, 1 replay, 2 demo) and persists it
 * to SharedPreferences. Each mode has a small cloneable state object with a hand-built toJson,
 * plus a MoveParameters list that its counters index into. Writes go through putStateToQueue on
 * the UI thread: it snapshots the current state and move list into a queue, and one background
 * thread drains that queue into preferences. Readers call waitForEmptyUnsavedQueue first so they
 * see the latest write. Replay and demo lists are decoded from the compact byte format that
 * exportMoves produces, stored gzipped and Base64-encoded.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.adwhirl.util.AdWhirlUtil.streamToString;
import static com.adwhirl.util.DeviceInfoUtils.assertUIThread;

/**
 * Game State holder class for all modes (Normal, Replay and Demo). This class
 * holds state vars, does state transfers and provides correct state vars for
 * all modes. Data can be (partially) saved to device to restore in case of app
 * reload, but it's weak way to persist as data is stored in SharedPreferences
 * <p>
 * GameStates is segmented by 2 parts which can be described by "mutable" state
 * objects (ie. {@link NormalState normalState}, {@link ReplayState replayState},
 * {@link DemoState demoState}) and moves data (initialGameState and movesParametersList)
 */
public class GameStates {
    /**
     * Partially mutable Game State for Normal game mode
     * <p>
     * ATTENTION! Do not miss to add new vars to serialization/deserialization
     * method <b>toJson()</b>!
     */
    public static class NormalState extends BaseCloneableState {
        /**
         * Position in movesParametersList for normal mode, set to 1 by initGameStates; it travels
         * only through toJson and Gson, not through the move list itself.
         */
        private int counter;
        /**
         * Integer.MIN_VALUE is a sentinel meaning the state was never loaded; loadState replaces
         * the in-memory object from preferences only while this sentinel is still present.
         */
        int secCount = Integer.MIN_VALUE;
        /**
         * Error trail built by addErrorSolutionCode and encodeSolution, such as "0-106". toJson
         * writes it between quotes without escaping, so it must never hold a quote or a backslash.
         */
        String errorSolutionCodes = "";
        /**
         * Set by handleSolutionError on the first recorded failure; while true, later failures are
         * still reported but add no further codes.
         */
        private boolean brokenMoves;
        int _bankValue;
        int _maxTime;
        boolean _isTimedGame;
        boolean _isScoringOn;

        /**
         * Writes the fields as a JSON object whose keys match the field names, so Gson in
         * loadState can rebuild a NormalState from it. Any new persisted field must be added here
         * as well.
         */
        @Override
        String toJson() {
            // The builder is reused on every call, so it is emptied first; toString then returns
            // an independent copy.
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append("{\"counter\":").append(counter);
            fastJsonBuilder.append(",\"secCount\":").append(secCount);
            fastJsonBuilder.append(",\"_bankValue\":").append(_bankValue);
            fastJsonBuilder.append(",\"_maxTime\":").append(_maxTime);
            fastJsonBuilder.append(",\"_isTimedGame\":").append(_isTimedGame);
            fastJsonBuilder.append(",\"_isScoringOn\":").append(_isScoringOn);
            fastJsonBuilder.append(",\"brokenMoves\":").append(brokenMoves);
            fastJsonBuilder.append(",\"errorSolutionCodes\":\"");
            if (!errorSolutionCodes.isEmpty()) {
                fastJsonBuilder.append(errorSolutionCodes);
            }
            fastJsonBuilder.append("\"}");
            return fastJsonBuilder.toString();
        }
    }

    /**
     * Resets all three move lists and creates fresh mode states with counters at 1 and the error
     * trail at "0". These objects are static, so the reset affects every GameStates instance.
     */
    void initGameStates() {
        movesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
        normalState = new NormalState();
        normalState.errorSolutionCodes = "0";
        normalState.brokenMoves = false;
        normalState.counter = 1;
        replayState = new ReplayState();
        replayState.counter = 1;
        replayState.replayCounter = 1;
        demoState = new DemoState();
        demoState.counter = 1;
        demoState.replayCounter = 1;
        demoState.tourCounter = 0;
        demoState.descriptionSlideAnimation = true;
    }

    /**
     * Counts a user move in normal mode only. It returns an analytics Bundle just on the first
     * move (when _movesCount reaches 1) and only when the D flags allow it; every other call
     * returns null.
     */
    Bundle incrementUserMoves() {
        if (currentMode != 0) return null;
        if (++_movesCount != 1) return null;
        if (currentMode != 0) return null;
        Bundle bundle = null;
        if (!D.GDPR_FIREBASE_RESTRICTION) {
            if (D.GOOGLE_GMS) {
                // For example, a deal-by of 3 in Vegas scoring gives "queenie-3-1", and a
                // non-Vegas game with the same deal-by gives "queenie-3-0".
                String item_variant = String.format(Locale.US,
                        "%s-%d-%d",
                        "queenie",
                        getDealBy(), initialGameState.isVegas ? 1 : 0);
                String item_name = (D.MULTIPLAY || D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY) ?
                        "GameMultiplayNew" :
                        "GameNew";
                bundle = new Bundle();
                bundle.putString("item_category", "Game");
                bundle.putString("item_name", item_name);
                bundle.putString("item_variant", item_variant);
            }
        }
        return bundle;
    }

    /**
     * Snapshot of the global score counters taken when a compound move is recorded, together with
     * that move's atomic steps. _moveInProgress may be null for placeholder entries.
     */
    static class MoveParameters {
        int _score;
        int _bankValueNew;
        int _movesCount;
        int _rotationsCount;
        ArrayList<SolitaireAtomicMove> _moveInProgress;
    }

    /**
     * Replay-mode state; _seed keeps the Integer.MIN_VALUE sentinel until transcodeBufferToArray
     * sets it from a decoded solution. replayCounter marks how far the replay has advanced through
     * allReplayMovesList.
     */
    static class ReplayState extends BaseCloneableState {
        long _seed = Integer.MIN_VALUE;
        private int counter;
        private int replayCounter;

        @Override
        String toJson() {
            // The keys must stay equal to the field names, because loadState reads this object
            // back with Gson.
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append("{\"_seed\":").append(_seed);
            fastJsonBuilder.append(",\"counter\":").append(counter);
            fastJsonBuilder.append(",\"replayCounter\":").append(replayCounter);
            fastJsonBuilder.append("}");
            return fastJsonBuilder.toString();
        }
    }

    /**
     * Partially mutable Game State for Demo game mode
     * <p>
     * ATTENTION! Do not miss to add new vars to serialization/deserialization
     * method <b>toJson()</b>!
     */
    public static class DemoState extends BaseCloneableState {
        /**
         * Holds the Integer.MIN_VALUE sentinel until demoStateInit loads the "preset" value from
         * the demo-script asset.
         */
        long _seed = Integer.MIN_VALUE;
        /**
         * Static, so toJson leaves it out; demoStateInit sets it from the demo-script asset each
         * time it runs.
         */
        static int dealBy;
        boolean descriptionSlideAnimation;
        /**
         * Read through getIsTourMoveAnimated, which answers true in every mode other than demo.
         */
        private boolean tourMoveAnimated;
        private int counter;
        private int replayCounter;
        /**
         * Index into tourSteps. addToTourCounter keeps it within 0..tourSteps.length()-1.
         */
        private int tourCounter;

        @Override
        String toJson() {
            // Every field written here except the static dealBy is restored by Gson in loadState.
            fastJsonBuilder.setLength(0);
            fastJsonBuilder.append("{\"_seed\":").append(_seed);
            fastJsonBuilder.append(",\"descriptionSlideAnimation\":").append(descriptionSlideAnimation);
            fastJsonBuilder.append(",\"tourMoveAnimated\":").append(tourMoveAnimated);
            fastJsonBuilder.append(",\"counter\":").append(counter);
            fastJsonBuilder.append(",\"replayCounter\":").append(replayCounter);
            fastJsonBuilder.append(",\"tourCounter\":").append(tourCounter);
            fastJsonBuilder.append("}");
            return fastJsonBuilder.toString();
        }
    }

    // mutable states
    public static NormalState normalState = new NormalState();
    /**
     * The three state objects are static, so every GameStates instance and the saver thread see
     * the same objects; loadState and demoStateInit may replace them.
     */
    private static ReplayState replayState = new ReplayState();
    static DemoState demoState = new DemoState();
    // 0 - normal mode, 1 - replay mode, 2 - demo mode
    private int currentMode;
    /**
     * Supplies the seed, dealBy, isVegas and pyramidSimple values for normal and replay modes.
     */
    private final InitialGameState initialGameState;
    /**
     * Decoded replay solution. Index 0 is a placeholder with no move, added by
     * transcodeBufferToArray.
     */
    private static final ArrayList<MoveParameters> allReplayMovesList = new ArrayList<>();
    /**
     * Decoded demo solution from the demo-script asset, built the same way as the replay list.
     */
    private static final ArrayList<MoveParameters> allDemoMovesList = new ArrayList<>();
    // global vars
    static int _bankValueNew;
    /**
     * The global counters below hold the live values. saveMoveParameters copies them into each new
     * entry, and rewindMovesBack and loadLastMoveParameters restore them from the list.
     */
    public static int _movesCount;
    public static int _rotationsCount;
    static int _score;
    /**
     * Normal-mode history. It is not final because loadNormalModeMoves replaces it with the list
     * Gson builds.
     */
    static ArrayList<MoveParameters> movesParametersList = new ArrayList<>();
    private static transient CardGameApplication.SolitairePreferences prefs;
    private static transient SharedPreferences.Editor editor;
    /**
     * storageEditor and storagePrefs point at the separate "STORAGE" preferences file, which holds
     * only the encoded move buffer.
     */
    private static transient SharedPreferences.Editor storageEditor;
    private static transient SharedPreferences storagePrefs;
    /**
     * Tour steps from the demo-script asset, filled in by demoStateInit. It stays null until demo
     * mode has been initialised, and every tour method reads it.
     */
    static JSONArray tourSteps;
    /**
     * Gson skips transient fields by default, so NormalState, ReplayState and DemoState are
     * created through their constructors, and their fastJsonBuilder is set up there.
     */
    private final transient Gson gson = new Gson();

    /**
     * Common base for the mode states. putStateToQueue clones one, and the saver thread serialises
     * the copy through toJson.
     */
    protected abstract static class BaseCloneableState implements Cloneable {
        final transient StringBuilder fastJsonBuilder = new StringBuilder(256);

        @Override
        protected BaseCloneableState clone() throws CloneNotSupportedException {
            // Object.clone gives a shallow field copy. Primitive fields and the immutable strings
            // are then independent of the live state.
            return (BaseCloneableState) super.clone();
        }

        abstract String toJson();
    }

    /**
     * One queued save: the mode it belongs to, an optional snapshot of the move list, and a clone
     * of that mode's state.
     */
    static class ClonedFullStateEntry {
        int mode;
        MoveParameters[] moveParametersArray;
        BaseCloneableState partialState;

        /**
         * toArray copies the list structure at enqueue time, so later adds and removes on the UI
         * thread don't change what gets written. The MoveParameters objects themselves are still
         * shared. Any failure is reported and leaves the entry partly filled.
         */
        ClonedFullStateEntry(int mode, BaseCloneableState currentState, ArrayList<MoveParameters> moveParametersList) {
            try {
                this.mode = mode;
                if (moveParametersList != null) {
                    moveParametersArray = moveParametersList.toArray(new MoveParameters[0]);
                }
                partialState = currentState.clone();
            } catch (Throwable thr) {
                NonFatalError.collectReport(thr);
            }

        }
    }

    @SuppressLint("CommitPrefEdits")
    GameStates(InitialGameState initialGameState) {
        // The preference handles are static, so only the first instance sets them up.
        if (prefs == null) {
            prefs = CardGameApplication.getAppPrefs();
            editor = CardGameApplication.getAppPrefsEditor();
            storagePrefs = CardGameApplication.getAppContext().
                    getSharedPreferences("STORAGE", Context.MODE_PRIVATE);
            storageEditor = storagePrefs.edit();
        }
        this.initialGameState = initialGameState;
        // loadState must run first: it reads the stored mode into currentMode, and loadMoves
        // dispatches on that value.
        loadState();
        if (loadMoves()) loadLastMoveParameters();
    }

    /**
     * Body of the single saver thread. It takes the oldest queued entry, writes its moves under
     * PREF_NAME_STATESAVER_SOLUTION plus the mode and its state under PREF_NAME_STATESAVER_STATE
     * plus the mode, then removes the entry.
     */
    final private transient Runnable statesSaverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                do {
                    ClonedFullStateEntry stateEntry;
                    // get entry move and partial states
                    synchronized (unsavedStatesQueue) {
                        // Looping on the condition, rather than waiting once, guards against
                        // waking up with nothing queued.
                        while (unsavedStatesQueue.isEmpty()) {
                            unsavedStatesQueue.wait();
                        }
                        // The entry is peeked, not removed, so the queue stays non-empty until its
                        // data has been applied; waitForEmptyUnsavedQueue therefore cannot return
                        // while a write is still in progress.
                        stateEntry = unsavedStatesQueue.peekFirst();
                    }
                    // save moveParameters
                    if (stateEntry.moveParametersArray != null) {
                        String jsonMoves = movesListToJson(stateEntry.moveParametersArray);
                        // In mode 0 the key becomes "GameState_MovesParams0".
                        editor.putString(PREF_NAME_STATESAVER_SOLUTION + stateEntry.mode, jsonMoves);
                    }
                    // save partialState
                    String jsonState = stateEntry.partialState.toJson();
                    // A single apply on the shared editor commits both the moves string and the
                    // state string.
                    editor.putString(PREF_NAME_STATESAVER_STATE + stateEntry.mode, jsonState).apply();
                    // remove from queue and notify queue waitForEmptyUnsavedQueue
                    synchronized (unsavedStatesQueue) {
                        unsavedStatesQueue.removeFirst();
                        // Wakes a UI-thread caller blocked in waitForEmptyUnsavedQueue once
                        // everything has been written.
                        if (unsavedStatesQueue.isEmpty()) unsavedStatesQueue.notify();
                    }
                } while (true);
            } catch (Throwable thr) {
                // Any failure ends the loop; it is reported, and queued entries are no longer
                // processed.
                NonFatalError.collectReport("statesSaverThread failed", thr);
            }
        }
    };

    /**
     * Large reusable buffer for movesListToJson, which runs on the saver thread.
     */
    private final transient StringBuilder fastJson = new StringBuilder(16384);
    /**
     * Acts both as the FIFO of pending saves and as the monitor shared by the UI thread and the
     * saver thread.
     */
    private final static transient ArrayDeque<ClonedFullStateEntry> unsavedStatesQueue
            = new ArrayDeque<>(5);
    /**
     * Started lazily by the first putStateToQueue call and then kept for the life of the process.
     */
    private static transient Thread statesSaverThread = null;

    /**
     * Switching to the mode that is already current only reloads its state. Otherwise it
     * initialises replay or demo data, persists the new mode, then reloads state. If
     * initialisation fails, the method returns false with currentMode already changed in memory
     * but not yet stored.
     */
    boolean switchMode(int newMode, boolean isBegin) {
        if (currentMode == newMode) {
            loadState();
            return true;
        }
        currentMode = newMode;
        if (currentMode == 1) {
            if (!replayStateInit(isBegin))
                return false;
        }
        if (currentMode == 2) {
            if (!demoStateInit(isBegin))
                return false;
        }
        // The mode must be stored before loadState, because loadState reads currentMode back from
        // preferences.
        applyNewMode();
        loadState();
        return true;
    }

    /**
     * Shortcut that restarts the replay or demo from its beginning.
     */
    boolean switchMode(int newMode) {
        return switchMode(newMode, true);
    }

    private void applyNewMode() {
        editor.putInt(PREF_NAME_STATESAVER_MODE, currentMode).apply();
    }

    int getCurrentMode() {
        return currentMode;
    }

    boolean isNormalMode() {
        return currentMode == 0;
    }

    boolean isDemoMode() {
        return currentMode == 2;
    }

    boolean isReplayMode() {
        return currentMode == 1;
    }

    /**
     * Demo mode only steps its counter back when it is above zero. In normal mode this drops the
     * last recorded move, queues the shorter list, and restores the global counters from the entry
     * that is now last. Replay mode is ignored.
     */
    void rewindMovesBack(Activity context) {
        if (currentMode == 2) {
            if (isNotFirstMove()) addToCounter(-1);
            return;
        }
        if (currentMode != 0) return;
        // real mode
        try {
            final int movesParametersListSize = movesParametersList.size();
            // With fewer than two entries there is no earlier snapshot to return to.
            if (movesParametersListSize < 2) {
                return; // nowhere to rewind...
            }
            movesParametersList.remove(movesParametersListSize - 1);
            writeMoves();
            // After the removal, index size-2 is the new last entry; for example, with 5 entries
            // before the call, index 3 supplies the restored values.
            MoveParameters moveParameters = movesParametersList.get(movesParametersListSize - 2);
            _bankValueNew = moveParameters._bankValueNew;
            _movesCount = moveParameters._movesCount;
            // For the klondike, gladiator and pyramid variants, lowering the rotation count also
            // asks the activity to re-check the finished state; a failure there is reported and
            // the rewind still completes.
            if (_rotationsCount > moveParameters._rotationsCount
                    && (D.klondikeGame
                    || D.gladiatorGame
                    || D.pyramidGame)) {
                _rotationsCount = moveParameters._rotationsCount;
                try {
                    ((CardGameActivity) context).isGameFinishedV2();
                } catch (Throwable thr) {
                    NonFatalError.collectReport(thr);
                }
            } else {
                _rotationsCount = moveParameters._rotationsCount;
            }
            _score = moveParameters._score;
        } catch (Throwable thr) {
            NonFatalError.collectReport("rewindMovesBack() failed", thr);
            return;
        }
        if (initialGameState.isVegas) {
            // This put is not applied here; it is committed by the next apply on the same shared
            // editor, which the saver thread makes after saveState.
            editor.putInt(calculateScoreStr(), _bankValueNew);
        }
        saveState();
    }

    void appendCompoundMoveToList(ArrayList<SolitaireAtomicMove> compoundMoveDataList) {
        appendCompoundMoveToList(movesParametersList, compoundMoveDataList, true);
    }

    private void appendCompoundMoveToList(ArrayList<MoveParameters> currentMovesList, ArrayList<SolitaireAtomicMove> compoundMoveDataList, boolean save) {
        saveMoveParameters(currentMovesList, compoundMoveDataList, save);
    }

    /**
     * Returns the seed that belongs to the active mode. For an unknown mode it falls back to 1.
     */
    long getSeed() {
        switch (currentMode) {
            case 0:
                return initialGameState.seed;
            case 1:
                return replayState._seed;
            case 2:
                return demoState._seed;
        }
        return 1;
    }

    /**
     * Normal and replay modes share the deal-by of the initial game, while demo mode uses the
     * value from the demo-script asset.
     */
    int getDealBy() {
        switch (currentMode) {
            case 0:
            case 1:
                return initialGameState.dealBy;
            case 2:
                return DemoState.dealBy;
        }
        return 1;
    }

    /**
     * Rebases the bank on every stored entry and on the live value using bank = score + 52 +
     * newBankValue. For example, a score of 10 with newBankValue -30 gives 32. The updated list is
     * then queued and the live bank stored under the score key.
     */
    void overrideBankValue(int newBankValue) {
        final int offsetToStartOfArray = 52;
        _bankValueNew = _score + offsetToStartOfArray + newBankValue;
        for (MoveParameters moveParameters : movesParametersList) {
            moveParameters._bankValueNew = moveParameters._score + offsetToStartOfArray + newBankValue;
        }
        writeMoves();
        storeCurrentBank(_bankValueNew);
    }

    void storeCurrentBank(int newBankValue) {
        // Stored under the key built by calculateScoreStr, so the value depends on the variant,
        // the deal-by and the timed flag.
        editor.putInt(calculateScoreStr(), newBankValue).apply();
    }

    /**
     * Returns the tour step at the current tourCounter. Calls outside demo mode, a null tourSteps
     * or an index out of range are all reported and give null.
     */
    JSONObject getTourMove() {
        try {
            if (currentMode != 2) {
                throw new IllegalStateException("currentMode should be DEMO");
            }
            return tourSteps.getJSONObject(demoState.tourCounter);
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
        }
        return null;
    }

    /**
     * Each call reopens and parses the demo-script asset. A missing key, or any read or parse
     * failure, yields the built-in default for the chosen orientation.
     */
    String getDefaultDimensions(boolean isPortrait) {
        String defaultDimensions = isPortrait ? "0, 4, 6.5" : "0, 0.1, 7";
        String dimensions = isPortrait ? "defaultDescriptionPosPort" : "defaultDescriptionPos";
        try {
            return new JSONObject(loadJSONFromAsset()).optString(dimensions, defaultDimensions);
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
            return defaultDimensions;
        }
    }

    /**
     * Same lookup as getDefaultDimensions: the orientation picks both the key and the fallback
     * value.
     */
    String getDefaultTextLines(boolean isPortrait) {
        String defaultTextLines = isPortrait ? "8" : "6";
        String defaultTextLinesName = isPortrait ? "defaultMaxLinesCountPort" : "defaultMaxLinesCount";
        try {
            return new JSONObject(loadJSONFromAsset()).optString(defaultTextLinesName, defaultTextLines);
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
            return defaultTextLines;
        }
    }

    /**
     * Same lookup pattern, here for the text size.
     */
    String getDefaultTextSize(boolean isPortrait) {
        String defaultTextSize = isPortrait ? "0.3" : "0.2";
        String defaultTextSizeName = isPortrait ? "defaultTextSizePort" : "defaultTextSize";
        try {
            return new JSONObject(loadJSONFromAsset()).optString(defaultTextSizeName, defaultTextSize);
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
            return defaultTextSize;
        }
    }

    boolean isTourCounterAtEnd() {
        // True on the last tour step; for example, with 5 steps that is tourCounter 4.
        return demoState.tourCounter == tourSteps.length() - 1;
    }

    boolean isTourCounterAtBegin() {
        return demoState.tourCounter == 0;
    }

    int getTourCounter() {
        return demoState.tourCounter;
    }

    /**
     * Maps a mode number to its state object. An unknown mode or a null object throws, so
     * putStateToQueue never queues an entry without a state.
     */
    private BaseCloneableState getStateObjectForMode(int mode) {
        BaseCloneableState stateObject;
        switch (mode) {
            case 0:
                stateObject = normalState;
                break;
            case 1:
                stateObject = replayState;
                break;
            case 2:
                stateObject = demoState;
                break;
            default:
                throw new IllegalArgumentException("Unsupported mode parameter");
        }
        if (stateObject == null) {
            throw new IllegalStateException("Returned object should not be null");
        }
        return stateObject;
    }

    void saveState() {
        // A seed still at the Integer.MIN_VALUE sentinel means the mode's state was never filled
        // in, so that case is reported and nothing is queued.
        if (NonFatalError.checkAndReportIf(getSeed() == Integer.MIN_VALUE, "invalid saveState()")) {
            return; // error already reported
        }
        putStateToQueue(null);
    }

    /**
     * Blocks the UI thread until the saver thread has written every queued entry, so a following
     * preference read sees the latest data. If nothing is queued it returns at once.
     */
    private void waitForEmptyUnsavedQueue() {
        assertUIThread();
        try {
            synchronized (unsavedStatesQueue) {
                while (!unsavedStatesQueue.isEmpty()) {
                    unsavedStatesQueue.wait();
                }
            }
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
        }
    }

    private static final String PREF_NAME_STATESAVER_MODE = "GameState_CurrentMode";
    private static final String PREF_NAME_STATESAVER_SOLUTION = "GameState_MovesParams";
    private static final String PREF_NAME_STATESAVER_STATE = "GameState_State";

    /**
     * Reads the stored mode and, once pending saves are flushed, that mode's state JSON. The
     * stored object replaces the in-memory one only while the in-memory one still holds its
     * sentinel. It returns false when nothing is stored, when the mode is unknown, or when parsing
     * fails.
     */
    boolean loadState() {
        currentMode = prefs.getInt(PREF_NAME_STATESAVER_MODE, 0);
        // Without this wait, the read below could return a state that was written earlier than the
        // one still queued.
        waitForEmptyUnsavedQueue();
        String savedState = prefs.getString(PREF_NAME_STATESAVER_STATE + currentMode, "");
        if (savedState.isEmpty()) {
            return false;
        }
        try {
            switch (currentMode) {
                case 0:
                    if (normalState.secCount == Integer.MIN_VALUE)
                        normalState = gson.fromJson(savedState, NormalState.class);
                    break;
                case 1:
                    if (replayState._seed == Integer.MIN_VALUE)
                        replayState = gson.fromJson(savedState, ReplayState.class);
                    break;
                case 2:
                    if (demoState._seed == Integer.MIN_VALUE) {
                        demoState = gson.fromJson(savedState, DemoState.class);
                    }
                    // In demo mode the move counters always follow the current tour step: its
                    // "solutionMove" value, or 1 if the step has none.
                    if (tourSteps != null) {
                        demoState.replayCounter = demoState.counter = getTourMove().optInt("solutionMove", 1);
                    }
                    break;
                default:
                    return false;
            }
        } catch (Throwable thr) {
            NonFatalError.collectReport("Error parsing state. Mode: " + currentMode + " state: " + savedState, thr);
            return false;
        }
        return true;
    }

    /**
     * Appends one entry for a compound move. With save true, the entry captures the current global
     * counters, and in Vegas games the bank is also stored. With save false, used for decoded
     * solutions, those fields stay zero.
     */
    private void saveMoveParameters(ArrayList<MoveParameters> currentMovesList,
                                    ArrayList<SolitaireAtomicMove> moveDataList, boolean save) {
        MoveParameters moveParameters = new MoveParameters();
        moveParameters._moveInProgress = moveDataList;
        if (save) {
            moveParameters._bankValueNew = _bankValueNew;
            moveParameters._movesCount = _movesCount;
            moveParameters._rotationsCount = _rotationsCount;
            moveParameters._score = _score;
            if (initialGameState.isVegas) {
                editor.putInt(calculateScoreStr(), _bankValueNew).apply();
            }
        }
        currentMovesList.add(moveParameters);
    }

    /**
     * Sets the global counters to the values in the last entry. It does nothing outside normal
     * mode or when the list is empty.
     */
    private void loadLastMoveParameters() {
        if (currentMode != 0) return; // wrong place to run, ignore
        if (movesParametersList != null && !movesParametersList.isEmpty()) {
            MoveParameters moveParameters = movesParametersList.get(movesParametersList.size() - 1);
            _bankValueNew = moveParameters._bankValueNew;
            _movesCount = moveParameters._movesCount;
            _rotationsCount = moveParameters._rotationsCount;
            _score = moveParameters._score;
        }
    }

    /**
     * Builds the preference key for scores. For example, a timed klondike Vegas game with deal-by
     * 3 gives "queenieHiScoreVegasBy3Timed", and a non-klondike game uses "Simple" or "Standard"
     * depending on pyramidSimple.
     */
    String calculateScoreStr() {
        String output = "Standard";
        if (D.klondikeGame) {
            output = initialGameState.isVegas ? "Vegas" : "Standard";
        } else {
            output = initialGameState.pyramidSimple ? "Simple" : "Standard";
        }
        output = PREF_QUEENIE_HI_SCORE + output + "By" + getDealBy();
        if (!normalState._isTimedGame) return output;
        else return output + "Timed";
    }

    /**
     * Hand-written JSON whose keys match the field names of MoveParameters and of the atomic
     * moves, so loadNormalModeMoves can read it back into ArrayList<MoveParameters> with Gson. A
     * null _moveInProgress is written as [], so after a reload it comes back as an empty list
     * rather than null.
     */
    private String movesListToJson(MoveParameters[] mpArray) {
        fastJson.setLength(0);
        fastJson.append("[");
        boolean isListEmpty = true;
        for (MoveParameters moveParams : mpArray) {
            if (!isListEmpty) fastJson.append(",");
            isListEmpty = false;
            fastJson.append("{\"_score\":").append(moveParams._score);
            fastJson.append(",\"_bankValueNew\":").append(moveParams._bankValueNew);
            fastJson.append(",\"_rotationsCount\":").append(moveParams._rotationsCount);
            fastJson.append(",\"_movesCount\":").append(moveParams._movesCount);
            fastJson.append(",\"_moveInProgress\":[");
            if (moveParams._moveInProgress != null) {
                boolean isInnerListEmpty = true;
                for (SolitaireAtomicMove atomicMove : moveParams._moveInProgress) {
                    if (!isInnerListEmpty) fastJson.append(",\n");
                    isInnerListEmpty = false;
                    fastJson.append("{\"_sourceDeckIndex\":").append(atomicMove._sourceDeckIndex);
                    fastJson.append(",\"_sourceCardIndex\":").append(atomicMove._sourceCardIndex);
                    fastJson.append(",\"_destDeckIndex\":").append(atomicMove._destDeckIndex);
                    fastJson.append(",\"_destCardIndex\":").append(atomicMove._destCardIndex);
                    fastJson.append(",\"_facedSource\":").append(atomicMove._facedSource);
                    fastJson.append(",\"_facedDest\":").append(atomicMove._facedDest).append("}");
                }
            }
            fastJson.append("]}");
        }
        fastJson.append("]");
        return fastJson.toString();
    }

    /**
     * Queues the normal-mode list together with the normal state; other modes never persist their
     * move lists. An empty list is reported but still queued.
     */
    void writeMoves() {
        if (currentMode != 0) return;
        if (movesParametersList.size() == 0) NonFatalError.collectReport("Attempt to write empty movesParametersList");
        putStateToQueue(movesParametersList);
    }

    /**
     * Must run on the UI thread. It snapshots the mode's state and optional move list into an
     * entry, appends it, and wakes the saver thread only when the queue was empty, because
     * otherwise that thread is already busy and will reach the new entry.
     */
    private void putStateToQueue(ArrayList<MoveParameters> moveParametersList) {
        assertUIThread();
    /* 1. put moves+state on top of queue
     * 2. notify if queue was empty
     */
        BaseCloneableState currentState = getStateObjectForMode(currentMode);
        ClonedFullStateEntry stateEntry = new ClonedFullStateEntry(currentMode, currentState, moveParametersList);
        synchronized (unsavedStatesQueue) {
            boolean isQueueEmpty = unsavedStatesQueue.isEmpty();
            unsavedStatesQueue.addLast(stateEntry);
            if (isQueueEmpty) unsavedStatesQueue.notify();
        }
        // start thread if not started yet
        if (statesSaverThread == null) {
            statesSaverThread = new Thread(statesSaverRunnable, "Solitaire.StatesSaver");
            statesSaverThread.start();
        }
    }

    private static final String PREF_QUEENIE_HI_SCORE = "queenieHiScore";

    private static final String PREF_NAME_MOVES_BUFFER = "currentMovesBufferString";

    /**
     * Each atomic move is stored as six bytes: source deck, source card, source faced flag,
     * destination deck, destination card, destination faced flag.
     */
    private static final int MOVE_COMBO_ATOMIC_SIZE = 6; // sizeof each atomic move when storing to binary buffer
    private static final int COUNTER_SIZE = 2; // sizeof counter in moves buffer

    /**
     * Packs the normal-mode history into bytes: a short holding the total number of atomic moves,
     * the long seed, then for each compound move a length byte followed by six bytes per atomic
     * move. The result is also stored, encoded, in the STORAGE preferences. It returns null
     * outside normal mode.
     */
    byte[] exportMoves() {
        if (currentMode != 0) return null;
        int atomicMovesCount = 0;
        for (MoveParameters item : movesParametersList) {
            if (item._moveInProgress != null)
                atomicMovesCount += item._moveInProgress.size();
        }
        int seedSize = Long.SIZE / Byte.SIZE;
        // The size allows one length byte per list entry. For example, 3 entries, one of them
        // null, holding 2 and 1 atomic moves, give 3*6 + 3 + 2 + 8 = 31 bytes; only 30 are
        // written, and the last byte stays zero.
        byte[] moveSolution = new byte[atomicMovesCount * MOVE_COMBO_ATOMIC_SIZE +
                movesParametersList.size() + COUNTER_SIZE + seedSize];
        ByteBuffer buf = ByteBuffer.wrap(moveSolution);
        // transcodeBufferToArray reads this value back as an unsigned char, so counts up to 65535
        // survive the round trip.
        buf.putShort((short) atomicMovesCount); // first short element is length
        buf.putLong(initialGameState.seed);
        for (MoveParameters item : movesParametersList) {
            if (item._moveInProgress != null) putCompoundMoveToBuffer(buf, item._moveInProgress);
        }
        // save encoded solution to storage preferences
        storageEditor.putString(PREF_NAME_MOVES_BUFFER, encodeSolution(moveSolution)).apply();
        return moveSolution;
    }

    /**
     * Writes one compound move in the layout that transcodeBufferToArray reads. Indices are
     * narrowed to a byte, so only values from -128 to 127 come back unchanged.
     */
    void putCompoundMoveToBuffer(ByteBuffer buf, ArrayList<SolitaireAtomicMove> compoundMove) {
        buf.put((byte) compoundMove.size());
        for (SolitaireAtomicMove atomicMove : compoundMove) {
            buf.put((byte) atomicMove._sourceDeckIndex);
            buf.put((byte) atomicMove._sourceCardIndex);
            buf.put((byte) (atomicMove._facedSource ? 1 : 0));
            buf.put((byte) atomicMove._destDeckIndex);
            buf.put((byte) atomicMove._destCardIndex);
            buf.put((byte) (atomicMove._facedDest ? 1 : 0));
        }
    }

    /**
     * On failure the result is an empty string, and "-1" is appended to the normal state's error
     * trail.
     */
    String encodeSolution(byte[] moveSolution) {
        String encodedSolution = "";
        try {
            encodedSolution = Utils.gzipThenEncodeBase64(moveSolution);
        } catch (Throwable thr) {
            normalState.errorSolutionCodes += "-1";
            NonFatalError.collectReport(thr);
        }
        return encodedSolution;
    }

    /**
     * The stored move buffer is removed only in normal mode. The error trail is reset to "0" and
     * all three in-memory lists are emptied in every mode.
     */
    void clearMovesHistory() {
        if (getCurrentMode() == 0) {
            storageEditor.remove(PREF_NAME_MOVES_BUFFER).apply();
        }
        normalState.brokenMoves = false;
        addErrorSolutionCode("0");
        movesParametersList.clear();
        allReplayMovesList.clear();
        allDemoMovesList.clear();
    }

    /**
     * Loads the move list for the active mode: normal moves from preferences, replay and demo
     * moves by decoding their solutions without restarting.
     */
    boolean loadMoves() {
        switch (currentMode) {
            case 0:
                return loadNormalModeMoves();
            case 1:
                return replayStateInit(false);
            case 2:
                return demoStateInit(false);
        }
        return false;
    }

    private boolean loadNormalModeMoves() {
        try {
            waitForEmptyUnsavedQueue();
            // The queue was flushed just before this read. A missing key passes null to Gson,
            // which returns null; that case is handled below.
            movesParametersList = gson.fromJson(
                    prefs.getRawPrefs().getString(PREF_NAME_STATESAVER_SOLUTION + currentMode, null),
                    new TypeToken<ArrayList<MoveParameters>>() {
                    }.getType());
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
        }
        // If parsing threw, the previous list is kept and is treated as loaded; only a null result
        // is replaced with an empty list and reported as false.
        if (movesParametersList == null) {
            movesParametersList = new ArrayList<>();
            return false;
        } else {
            loadLastMoveParameters();
            return true;
        }
    }

    /**
     * On failure an empty array is returned; its header read in transcodeBufferToArray then fails
     * and ends in that method's catch.
     */
    private byte[] decodeSolutionString(String solutionString) {
        byte[] solutionBytes = new byte[]{};
        try {
            solutionBytes = Utils.decodeBase64ThenUngzip(solutionString);
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
        }
        return solutionBytes;
    }

    private String loadJSONFromAsset() throws IOException {
        InputStream is = CardGameApplication.getAppContext().getAssets().open("demo-script");
        return streamToString(is);
    }

    /**
     * With isBegin, or when no demo state exists yet, the counters restart from zero. The seed,
     * deal-by, encoded solution and tour steps are read from the demo-script asset. The state is
     * saved before decoding, which needs currentMode to be 2 already.
     */
    private boolean demoStateInit(final boolean isBegin) {
        if (isBegin || demoState == null) {
            // reset all vars to begin states
            demoState = new DemoState();
            demoState.counter = 0;
            demoState.replayCounter = 0;
            demoState.tourCounter = 0;
        }
        String solutionString;
        try {
            JSONObject demoScript = new JSONObject(loadJSONFromAsset());
            // Seed and deal-by must be set before saveState, because saveState refuses a seed that
            // still holds the sentinel.
            demoState._seed = demoScript.getInt("preset");
            DemoState.dealBy = demoScript.getInt("dealBy");
            solutionString = demoScript.getString("encodedSolution");
            tourSteps = demoScript.getJSONArray("tourSteps");
        } catch (Throwable thr) {
            NonFatalError.collectReport(thr);
            return false;
        }
        saveState();
        return transcodeBufferToArray(decodeSolutionString(solutionString));
    }

    /**
     * Decodes the stored solution into allReplayMovesList; an empty solution string fails
     * immediately. A replay position beyond the decoded list restarts at 0, and isBegin also
     * restarts it and saves the state.
     */
    private boolean replayStateInit(final boolean isBegin) {
        String solutionString = CardGameApplication.getSolitaireStat().getSolutionString();
        if (solutionString.isEmpty())
            return false;
        if (!transcodeBufferToArray(decodeSolutionString(solutionString)))
            return false;
        if (replayState.replayCounter > allReplayMovesList.size()) {
            replayState.replayCounter = 0;
        }
        if (isBegin) {
            replayState.replayCounter = 0;
            saveState();
        }
        return true;
    }

    /**
     * Converts loaded buffer to List of simple moves. Also Changes mode variables.
     */
    private boolean transcodeBufferToArray(byte[] compressedMovesBytes) {

        // The target list is picked from currentMode, so callers must set the mode before
        // decoding.
        ArrayList<MoveParameters> outputMovesParametersList = null;
        switch (currentMode) {
            case 0:
                outputMovesParametersList = movesParametersList;
                break;
            case 1:
                outputMovesParametersList = allReplayMovesList;
                break;
            case 2:
                outputMovesParametersList = allDemoMovesList;
                break;
        }
        if (outputMovesParametersList == null)
            throw new IllegalStateException("Current list should not be null");
        try {
            outputMovesParametersList.clear();
            // Index 0 becomes a placeholder entry with no move, so decoded moves start at index 1
            // and counters begin there.
            appendCompoundMoveToList(outputMovesParametersList, null, false);
            ByteBuffer buf = ByteBuffer.wrap(compressedMovesBytes);
            // first short element is count of atomic moves
            final char totalAtomicMoves = (char) buf.getShort();
            // A zero count means an empty or blank solution; the list then holds only the
            // placeholder and the method returns false.
            if (totalAtomicMoves == 0) return false;
            final long solSeed = buf.getLong();
            // Outside demo mode the solution must belong to the current deal; a different seed is
            // reported and rejected.
            if (currentMode != 2) {
                if (solSeed != initialGameState.seed) {
                    NonFatalError.collectReport("Solution seed is different with game preset: "
                            + solSeed
                            + " != "
                            + initialGameState.seed);
                    return false;
                }
            }
            // i counts atomic moves rather than compound moves. For example, lengths 2 then 1 end
            // the loop at i = 3. A zero-length group, as written for a reloaded empty placeholder,
            // advances nothing and is not added to the list.
            for (int i = 0; i < totalAtomicMoves; ) {
                byte compoundMoveLen = buf.get();
                final ArrayList<SolitaireAtomicMove> atomicMoves = new ArrayList<>(compoundMoveLen);
                for (int j = 0; j < compoundMoveLen; ++j) {
                    byte sourceDeck = buf.get();
                    byte sourceCard = buf.get();
                    boolean sourceFaced = buf.get() != 0;
                    byte destDeck = buf.get();
                    byte destCard = buf.get();
                    boolean destFaced = buf.get() != 0;
                    atomicMoves.add(new SolitaireAtomicMove(sourceDeck, sourceCard, sourceFaced, destDeck, destCard, destFaced));
                }
                if (compoundMoveLen > 0) {
                    appendCompoundMoveToList(outputMovesParametersList, atomicMoves, false);
                }
                i += compoundMoveLen;
            }
            if (currentMode == 1) {
                replayState._seed = solSeed;
            }
            return outputMovesParametersList.size() > 0;
        } catch (Throwable thr) {
            // Any underflow or malformed length lands here. handleSolutionError acts only in
            // normal mode, so in replay and demo modes this simply returns false.
            handleSolutionError("106", null);
        }
        return false;
    }

    /**
     * "0" resets the trail, and any other code is appended with a dash; for example, "0" followed
     * by "106" gives "0-106".
     */
    private void addErrorSolutionCode(String errorSolutionCode) {
        // "0" - no error
        // 106 - transcodeBufferToArray() failed
        // 120 - getPrevMove() failed
        if (errorSolutionCode.equals("0")) {
            normalState.errorSolutionCodes = "0";
        } else {
            normalState.errorSolutionCodes += "-" + errorSolutionCode;
        }
    }

    /**
     * Does nothing outside normal mode. Otherwise it reports the failure every time, through the
     * activity when one is given and through NonFatalError otherwise, but records the code in the
     * trail only for the first failure.
     */
    void handleSolutionError(String errorSolutionCode, Activity context) {
        if (getCurrentMode() != 0) return;
        String message = "Point " + errorSolutionCode;
        showSolutionAlert(message, context);
        if (context instanceof CardGameActivity) {
            ((CardGameActivity) context).collectReportWithDecks(message);
        } else {
            NonFatalError.collectReport(message);
        }
        if (normalState.brokenMoves) {
            return; // already failed state
        }
        addErrorSolutionCode(errorSolutionCode);
        normalState.brokenMoves = true;
    }

    private void showSolutionAlert(String message, Activity context) {
    }

    /**
     * Counters begin at 1 after a reset, so a value of 0 means the position before the first move.
     */
    boolean isNotFirstMove() {
        return getCounter() > 0;
    }

    boolean isCounterAtEnd() {
        // With a placeholder at index 0, a list of 5 entries holds 4 moves, and a counter of 5 or
        // more is at the end.
        return getCounter() >= getCurrentMovesList().size();
    }

    /**
     * Replay mode also accepts counter above replayCounter, while demo mode needs an exact match;
     * in normal mode the answer is false.
     */
    boolean isCounterEqualsReplayCounter() {
        //noinspection SimplifiableIfStatement
        switch (currentMode) {
            case 1:
                return replayState.counter >= replayState.replayCounter;
            case 2:
                return demoState.counter == demoState.replayCounter;
        }
        return false;
    }

    int getCounter() {
        switch (currentMode) {
            case 0:
                return normalState.counter;
            case 1:
                return replayState.counter;
            case 2:
                return demoState.counter;
            default:
                return 0;
        }
    }

    /**
     * Writes the counter of the active mode; for an unknown mode nothing changes.
     */
    void setCounter(final int counter) {
        switch (currentMode) {
            case 0:
                normalState.counter = counter;
                break;
            case 1:
                replayState.counter = counter;
                break;
            case 2:
                demoState.counter = counter;
                break;
        }
    }

    /**
     * Normal mode has no replay counter, so only modes 1 and 2 are written.
     */
    void setReplayCounter(final int counter) {
        switch (currentMode) {
            case 1:
                replayState.replayCounter = counter;
                break;
            case 2:
                demoState.replayCounter = counter;
                break;
        }
    }

    void addToCounter(int value) {
        switch (currentMode) {
            case 0:
                normalState.counter += value;
                break;
            case 1:
                replayState.counter += value;
                break;
            case 2:
                demoState.counter += value;
                break;
        }
    }

    void addToReplayCounter(int value) {
        switch (currentMode) {
            case 1:
                replayState.replayCounter += value;
                break;
            case 2:
                demoState.replayCounter += value;
                break;
        }
    }

    /**
     * A step outside 0..length-1 is ignored. For example, tourCounter 0 with value -1 stays 0.
     */
    void addToTourCounter(int value) {
        int updatedTourCounter = demoState.tourCounter + value;
        // check if updatedTourCounter is valid
        if (updatedTourCounter < tourSteps.length() && updatedTourCounter >= 0) {
            demoState.tourCounter = updatedTourCounter;
        }
    }

    /**
     * Number of recorded moves without the first entry in normal mode; every other mode reports 0.
     */
    int getAllMovesListSize() {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (currentMode) {
            case 0:
                return movesParametersList.size() - 1;
        }
        return 0;
    }

    /**
     * In normal mode it returns the last entry; in replay and demo modes it returns the entry just
     * before replayCounter (for example, replayCounter 3 gives index 2). A bad index goes through
     * handleSolutionError with "120" and returns null.
     */
    ArrayList<SolitaireAtomicMove> getPrevMove() {
        int previousMoveListPosition = 0;
        switch (currentMode) {
            case 0:
                previousMoveListPosition = movesParametersList.size();
                break;
            case 1:
                previousMoveListPosition = replayState.replayCounter;
                break;
            case 2:
                previousMoveListPosition = demoState.replayCounter;
                break;
            default:
                return null;
        }
        --previousMoveListPosition;
        try {
            return getCurrentMovesList().get(previousMoveListPosition)._moveInProgress;
        } catch (Throwable thr) {
            handleSolutionError("120", null);
        }
        return null;
    }

    /**
     * Returns null for an unknown mode; callers such as isCounterAtEnd rely on the mode being 0, 1
     * or 2.
     */
    ArrayList<MoveParameters> getCurrentMovesList() {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (currentMode) {
            case 0:
                return movesParametersList;
            case 1:
                return allReplayMovesList;
            case 2:
                return allDemoMovesList;
        }
        return null;
    }

    /**
     * An index equal to the list size throws and gives null after a report, so callers check
     * isCounterAtEnd first.
     */
    ArrayList<SolitaireAtomicMove> getMoveByCounter() {
        final int counter = getCounter();
        try {
            return getCurrentMovesList().get(counter)._moveInProgress;
        } catch (Throwable thr) {
            NonFatalError.collectReport("getMoveByCounter failed", thr);
        }
        return null;
    }

    int getTourLength() {
        // Requires tourSteps, which only demoStateInit loads.
        return tourSteps.length();
    }

    void setAnimatedReplay(boolean tourMoveAnimated) {
        if (currentMode == 2) demoState.tourMoveAnimated = tourMoveAnimated;
    }

    boolean getIsTourMoveAnimated() {
        if (currentMode == 2) return demoState.tourMoveAnimated;
        else return true;
    }

    String toJson() {
        // excludeFieldsWithModifiers replaces Gson's default exclusion of both static and
        // transient fields, so static fields such as normalState and the move lists are written
        // too, while transient ones such as gson, the editors and fastJson are skipped.
        // serializeNulls keeps null fields in the output.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .create().toJson(this);
    }
}
