package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Keeps the ad configuration in its own preferences file and refreshes it from the config server.
 * The stored "config" is a JSON object:
 * {"app": {application sections}, "placements": {"Interstitial": {"rations": [...], "hint": {...}}}}
 */
public class AdWhirlManager {
    private static final String TAG = "AdWhirlManager";
    private static final String CONFIG_URL = "https://cardgames.example/adwhirl/config?key=";

    /**
     * Mirrors D.GDPR_FIREBASE_RESTRICTION; set through InterstitialAdManager.setRestrictions.
     */
    public static boolean GDPR_FIREBASE_RESTRICTION = true;

    private static Context appContext;
    private static String adWhirlKey;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static LocalBroadcastManager lbm;

    public AdWhirlManager(Context context, String key) {
        appContext = context.getApplicationContext();
        adWhirlKey = key;
        prefs = appContext.getSharedPreferences("adwhirl", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // getInstance is a process singleton, so this is the same manager CardGameApplication uses.
        lbm = LocalBroadcastManager.getInstance(appContext);
    }

    /**
     * Fetches the config on a worker thread. A reply that parses replaces the stored config; on
     * failure the stored one stays. The change broadcast follows either way, so listeners load
     * whatever is stored.
     */
    public void start() {
        new Thread(() -> {
            try {
                String config = AdWhirlUtil.serverGet(CONFIG_URL + Uri.encode(adWhirlKey), "application/json");
                new JSONObject(config);
                prefs.edit().putString("config", config).apply();
            } catch (Throwable t) {
                AdapterLog.e(TAG, "Config fetch failed, keeping the stored config", t);
            }
            lbm.sendBroadcast(new Intent("com.quameto.adwhirl.config.changed"));
        }, "AdWhirl.ConfigFetch").start();
    }

    private JSONObject getConfig() {
        String config = prefs.getString("config", null);
        if (config == null) return null;
        try {
            return new JSONObject(config);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Stored config is not JSON", t);
            return null;
        }
    }

    /**
     * The "app" section of the stored config, or null.
     */
    public String getApplicationConfigJSON() {
        JSONObject config = getConfig();
        if (config == null) return null;
        JSONObject app = config.optJSONObject("app");
        return app == null ? null : app.toString();
    }

    /**
     * The named placement of the stored config, or null when there is none.
     */
    public AdPlacementInfo adPlacementInfo(String placementName) {
        JSONObject config = getConfig();
        if (config == null) return null;
        JSONObject placements = config.optJSONObject("placements");
        JSONObject placement = placements == null ? null : placements.optJSONObject(placementName);
        if (placement == null) return null;
        return new AdPlacementInfo(placement.optJSONArray("rations"), placement.optJSONObject("hint"));
    }

    /**
     * With "volDown4AD" on (the default), lowers the music volume to a quarter of its maximum
     * while an ad plays. The previous level is kept as "sysVolume" and the lowered one as
     * "adVolume"; CardGameActivity.restoreSoundVolume puts it back.
     */
    public static void setSoundVolumeForAds(WeakReference<Activity> activityRef) {
        if (!prefs.getBoolean("volDown4AD", true)) return;
        final Activity activity = activityRef.get();
        if (activity == null) return;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int lowered = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
        if (lowered >= current) return;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lowered, 0);
        prefsEditor.putInt("sysVolume", current)
                .putInt("adVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                .apply();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return prefsEditor;
    }

    public static LocalBroadcastManager getLbm() {
        return lbm;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAdWhirlKey() {
        return adWhirlKey;
    }
}
