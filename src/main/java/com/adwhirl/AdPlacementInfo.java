/*
 * Parses one ad placement's rations from JSON, sorts them, sums their weights, and decides which
 * ration to use next. getNextRation tries three sources in order: a positive stored hint, then
 * stepping round the list after the last returned ration until it meets rolloverMark, then a
 * weighted random pick. The hint lives both in a field and in shared preferences under a key
 * chosen by format id, so it survives a restart. Each getNextRation call consumes a non-negative
 * hint. parseHint can also be fed from outside, for example from an optimizer reply.
 */
package com.adwhirl;

import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class AdPlacementInfo {
    // preference keys for the stored hint, by format id
    private static final Map<Integer, String> prefsNames = new HashMap<Integer, String>() {{
        put(1, "BannerHint");
        put(2, "IADHint");
    }};
    /**
     * Order after parsing comes from Ration's natural ordering.
     */
    private final ArrayList<Ration> rationsList = new ArrayList<>(3);
    /**
     * Sum of the weights of the parsed rations. It is the upper bound of the random draw in
     * getRandomRation.
     */
    private int totalWeight = 0;

    private final String TAG = "AdPlacementInfo";
    private final Random randomForRations = new Random();
    /**
     * The ration where the current round started, set by a hint or a random pick. Rollover stops
     * once it comes back here.
     */
    private Ration rolloverMark;
    private Ration lastRation;

    private final int _format = 2;

    /**
     * A value of -1 means no hint. Only values above 0 select a ration, so 0 is cleared without
     * being used.
     */
    private int hint;

    AdPlacementInfo(JSONArray jsonRations, JSONObject jsonHint) {
        parseRationsJson(jsonRations);
        // A missing preference reads as -1, so the JSON hint is parsed only when no stored hint
        // exists.
        if ((hint = AdWhirlManager.getPrefs().getInt(prefsNames.get(_format), -1)) < 0) {
            parseHint(jsonHint);
        }
    }

    private void parseRationsJson(JSONArray jsonRations) {
        // With null or empty input the list stays empty, and getNextRation later throws.
        if (jsonRations == null || jsonRations.length() == 0) { return; }
        totalWeight = 0;

        // getInt and getString throw on a missing key. One bad entry stops the loop, keeps the
        // entries parsed before it, and the list is still sorted.
        try {
            for(int i = 0; i < jsonRations.length(); i++) {
                JSONObject jsonRation = jsonRations.getJSONObject(i);

                if (jsonRation != null ) {
                    Ration rationObject = new Ration();
                    rationObject.type = jsonRation.getInt("type");
                    rationObject.name = jsonRation.getString("nname");
                    rationObject.weight = jsonRation.getInt("weight");
                    rationObject.priority = jsonRation.getInt("priority");
                    rationObject.key = jsonRation.getString("key");
                    if (jsonRation.has("alternatives"))
                        rationObject.alternatives = jsonRation.getJSONArray("alternatives");
                    totalWeight += rationObject.weight;
                    rationsList.add(rationObject);
                }
            }
        } catch (final Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Failure parsing config.rations JSON", t);
        }

        Collections.sort(rationsList);
    }

    public ArrayList<Ration> getRationsList() {
        return rationsList;
    }

    /**
     * Sets rolloverMark so that the rollover round starts from the hinted ration. The first ration
     * with that type wins.
     */
    private Ration getRationByHint(int hint) {
        for (Ration ration : rationsList) {
            if (ration.type == hint) {
                rolloverMark = ration;
                return ration;
            }
        }

        AdWhirlUtil.NonFatalError.collectReport("Can't find suitable entry for hint: " + hint);
        return null;
    }

    /**
     * Walks cumulative weights until they reach a uniform draw in [0, totalWeight). For weights
     * 50, 30, 20 and a draw of 65, the sums are 50 and then 80, so the second ration is returned.
     * With total weight 0 the draw is 0 and the first ration matches.
     */
    private Ration getRandomRation() {
        double prob = randomForRations.nextDouble() * totalWeight;
        double cumuProb = 0;

        for (Ration ration : rationsList) {
            cumuProb += ration.weight;
            if (cumuProb >= prob) {
                rolloverMark = ration;
                return ration;
            }
        }

        // Reached only when no cumulative sum reaches the draw. The first ration is used and
        // becomes the new mark.
        rolloverMark = rationsList.get(0);
        return rolloverMark;
    }

    /**
     * For a list A, B, C with mark B and last B, successive calls return C, then A, then null when
     * B comes round again. The caller then falls back to a random pick, which sets a new mark.
     */
    private Ration getRationByRollover() {
        if (lastRation == null || rolloverMark == null) {
            throw new IllegalStateException("getRationByRollover() called unexpectedly");
        }
        int index = rationsList.indexOf(lastRation);
        if (index < 0) {
            throw new IllegalStateException("lastRation is not in the list");
        }
        if (++index == rationsList.size()) index = 0;
        final Ration ration = rationsList.get(index);
        if (ration == rolloverMark) {    // all rations have been scanned
            return null;
        }
        return ration;
    }

    /**
     * Returns the next ration to be used.
     * A stored hint is consumed first: if it is positive, the ration with that type is used.
     * Otherwise the ration following the last used one is taken, until the list loops back
     * to the rollover mark.
     * If none of this works, a random ration is picked according to the weights.
     */
    public Ration getNextRation(OnHintFailed onHintFailed) {
        Ration ration = null;
        int size = rationsList.size();
        if (size < 1) {
            throw new IllegalStateException("rationsList is invalid or not initialized");
        }

        int hint;

        hint = getHint();

        // Clears the hint whenever one was present, including 0, so each hint is used at most
        // once.
        if (hint >= 0) clearHint();
        if (hint > 0) { // use the ration suggested by the hint
            ration = getRationByHint(hint);
            if (ration == null && onHintFailed != null)
                onHintFailed.onResult(hint);
        }

        // rolloverMark is set only inside getNextRation, which also sets lastRation, so
        // getRationByRollover's state check holds here.
        if (ration == null && rolloverMark != null) {
            ration = getRationByRollover();
        }

        if (ration == null) {
            ration = getRandomRation();
        }

        lastRation = ration;
        return ration;
    }

    /**
     * Overwrites any pending hint with providerId and persists it. A JSON object without that key
     * changes nothing.
     */
    public void parseHint(final JSONObject jObj) {
        if (jObj == null) return;
        try {
            if (jObj.has("providerId")) setHint(jObj.getInt("providerId"));
        } catch (final Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
    }

    private int getHint() {
        return hint;
    }

    private void setHint(int value) {
        hint = value;
        // apply() stores the value asynchronously, while the field is updated at once.
        AdWhirlManager.getPrefsEditor().putInt(prefsNames.get(_format), hint).apply();
    }

    private void clearHint() {
        setHint(-1);
    }

    interface OnHintFailed {
        void onResult(int hint);
    }
}
