/*
 * Holds the app's remotely tunable settings in five sections: interstitial ad periods, local
 * notifications, game-screen banners, multiplay and feature flags. Each section is a nested class
 * that can fill itself from a JSON object or from built-in defaults. loadDefaultValues seeds every
 * section and, the first time, also stores the ad library's raw config in its preferences. After
 * that, each config-changed broadcast from the ad library makes loadConfigValues reparse the ad
 * manager's application JSON, replace the sections it contains, and then rebroadcast a
 * solitaire-level change.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAppConfig
{
    /**
     * Each section field is replaced by a newly built instance rather than mutated, so a reader
     * holding an old reference keeps a consistent set of old values.
     */
    private InterstitialAdsConfig interstitialAdsConfig;
    private LocalNotificationsConfig localNotificationsConfig;
    private CardGameActivityConfig cardGameActivityConfig;
    private FeaturesConfig featuresConfig;
    private MultiplayConfig multiplayConfig;

    /**
     * Reloads when the ad library signals a config change, then re-announces it under a separate
     * action, com.quameto.solitaires.config.changed. Needs CardGameApplication.onCreate to have
     * set the broadcast manager first, or getLbm() returns null.
     */
    public CardAppConfig()
    {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reloading comes before rebroadcasting so that receivers of the rebroadcast
                // already see the new sections through the getters; if parsing fails, earlier
                // sections stay and the rebroadcast still goes out.
                loadConfigValues();
                broadcastConfigChange();
            }
        };
        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        IntentFilter intentFilter = new IntentFilter("com.quameto.adwhirl.config.changed");
        lbm.registerReceiver(broadcastReceiver, intentFilter);
    }

    public InterstitialAdsConfig getInterstitialAdsConfig() {
        return interstitialAdsConfig;
    }

    public LocalNotificationsConfig getLocalNotificationsConfig() {
        return localNotificationsConfig;
    }

    public CardGameActivityConfig getCardGameActivityConfig() {
        return cardGameActivityConfig;
    }

    public FeaturesConfig getFeaturesConfig() {
        return featuresConfig;
    }

    static class InterstitialAdsConfig
    {
        /**
         * On a fresh instance, any key missing from the JSON leaves its int field at 0.
         */
        public int onStartAppPeriod;
        public int onNewGamePeriod;
        public int onWinGamePeriod;
        public int onClosedOptionsPeriod;
        int onMultiplayFinishPeriod;
        public int onChangeAppearancePeriod;
        public int onShowSolutionPeriod;
        public int onShareResultPeriod;
        public int mutePeriodTime;
        boolean videoEnabled;
        /**
         * The only field with a non-default initializer: a fresh instance keeps ads enabled unless
         * the JSON sets interstitial_ads_enabled to false.
         */
        public boolean interstitialAdsEnabled = true;

        /**
         * Requires an interstitial_ads object, since getJSONObject throws JSONException otherwise,
         * and copies only the keys present in it. Example: {"interstitial_ads":{"on_new_game":3}}
         * on a fresh instance yields onNewGamePeriod 3, every other int 0, videoEnabled false and
         * interstitialAdsEnabled true. A wrongly typed value throws midway and leaves the fields
         * read before it already set.
         */
        void loadFromJSONObject(JSONObject jso) throws JSONException {
            final JSONObject interstitialAds = jso.getJSONObject("interstitial_ads");
            if (interstitialAds.has("on_start_app")) {
                onStartAppPeriod = interstitialAds.getInt("on_start_app");
            }
            if (interstitialAds.has("on_new_game")) {
                onNewGamePeriod = interstitialAds.getInt("on_new_game");
            }
            if (interstitialAds.has("on_win_game")) {
                onWinGamePeriod = interstitialAds.getInt("on_win_game");
            }
            if (interstitialAds.has("on_closed_options")) {
                onClosedOptionsPeriod = interstitialAds.getInt("on_closed_options");
            }
            if (interstitialAds.has("on_changed_appearance")) {
                onChangeAppearancePeriod = interstitialAds.getInt("on_changed_appearance");
            }
            if (interstitialAds.has("on_show_solution")) {
                onShowSolutionPeriod = interstitialAds.getInt("on_show_solution");
            }
            if (interstitialAds.has("on_share_result")) {
                onShareResultPeriod = interstitialAds.getInt("on_share_result");
            }
            // The key contains a literal dot, and org.json looks it up as one flat name, not as a
            // nested multiplay object.
            if (interstitialAds.has("multiplay.on_finish")) {
                onMultiplayFinishPeriod = interstitialAds.getInt("multiplay.on_finish");
            }
            if (interstitialAds.has("mute_period")) {
                mutePeriodTime = interstitialAds.getInt("mute_period");
            }
            if (interstitialAds.has("video_enabled")) {
                videoEnabled = interstitialAds.getBoolean("video_enabled");
            }
            if (interstitialAds.has("interstitial_ads_enabled")) {
                interstitialAdsEnabled = interstitialAds.getBoolean("interstitial_ads_enabled");
            }
        }

        /**
         * Reads the same JSON shape from a bundled string resource. A parse failure is reported as
         * non-fatal and leaves whatever fields were copied before the error.
         */
        void loadDefaults() {
            String defaultJSON = CardGameApplication.getAppContext().getString(R.string.InterstitialAdsDefaultJSON);
            try {
                JSONObject jso = new JSONObject(defaultJSON);
                loadFromJSONObject(jso);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("loadDefaults. Failed to parse default JSON", t);
            }
        }
    }

    static class LocalNotificationsConfig
    {
        public boolean enabled;
        public int daysOfInactivity;

        /**
         * Both keys are mandatory here, unlike in the interstitial section: a missing one throws
         * JSONException, which loadConfigValues catches.
         */
        void loadFromJSONObject(JSONObject jso) throws JSONException {
            final JSONObject localNotifications = jso.getJSONObject("LocalNotifications");
            this.enabled = localNotifications.getBoolean("EnableNotifications");
            this.daysOfInactivity = localNotifications.getInt("DaysOfInactivity");
        }

        void loadDefaults() {
            this.enabled = true;
            this.daysOfInactivity = 7;
        }
    }

    static class CardGameActivityConfig
    {
        public boolean advertisementBannersEnabled;

        void loadFromJSONObject(JSONObject jso) throws JSONException {
            final JSONObject cardGameActivity = jso.getJSONObject("CardGameActivity");
            this.advertisementBannersEnabled = cardGameActivity.getBoolean("AdvertisementBanners");
        }

        void loadDefaults() {
            this.advertisementBannersEnabled = true;
        }
    }

    static class MultiplayConfig
    {
        public boolean enabled;

        void loadFromJSONObject(JSONObject jso) throws JSONException {
            final JSONObject multiplay = jso.getJSONObject("Multiplay");
            this.enabled = multiplay.getBoolean("Enabled");
        }

        /**
         * Boolean.parseBoolean returns true only for the text "true", ignoring case, so any other
         * resource value turns multiplay off.
         */
        void loadDefaults() {
            this.enabled = Boolean.parseBoolean(CardGameApplication.getAppContext().getString(R.string.multiplayEnabled));
        }
    }

    static class FeaturesConfig
    {
        boolean gameLevelEnabled;
        public boolean gPlusEnabled;

        /**
         * Ignores the JSON entirely, so every reload recomputes the same flags from D.
         */
        void loadFromJSONObject(JSONObject jso) {
            loadDefaults();
        }

        void loadDefaults()
        {
            // Both flags get one shared value: true when any of the three flags read from D is
            // true.
            boolean isNewLevelGame = D.klondikeGame || D.freecellGame || D.pyramidGame;
            gameLevelEnabled = isNewLevelGame;
            gPlusEnabled = isNewLevelGame;
        }
    }

    /**
     * Applies the ad manager's application JSON one section at a time, in a fixed order. A section
     * is replaced only when its top-level key exists and it parses fully, because the new instance
     * is assigned after loading; missing sections keep their previous instance. Any exception
     * stops the remaining steps. For example, a Multiplay object without Enabled throws, so
     * LocalNotifications and CardGameActivity keep their old values even when present, and
     * Features is not rebuilt.
     */
    private void loadConfigValues() {
        AdWhirlManager adWhirlManager = CardGameApplication.getAdWhirlManager();
        if(adWhirlManager == null)
        {
            Log.e("CardAppConfig", "loadConfigValues. Adwhirl Manager is NULL");
            return;
        }
        try
        {
            final String jsonConfig = adWhirlManager.getApplicationConfigJSON();
            // A null JSON leaves every current section untouched.
            if(jsonConfig == null)
            {
                Log.d("CardAppConfig", "loadConfigValues. application config is null");
                return;
            }
            final JSONObject config = new JSONObject(jsonConfig);
            if(config.has("interstitial_ads"))
            {
                InterstitialAdsConfig interstitialAdsConfig = new InterstitialAdsConfig();
                interstitialAdsConfig.loadFromJSONObject(config);
                this.interstitialAdsConfig = interstitialAdsConfig;
            }
            if(config.has("Multiplay"))
            {
                MultiplayConfig multiplayConfig = new MultiplayConfig();
                multiplayConfig.loadFromJSONObject(config);
                this.multiplayConfig = multiplayConfig;
            }
            if(config.has("LocalNotifications"))
            {
                LocalNotificationsConfig localNotificationsConfig = new LocalNotificationsConfig();
                localNotificationsConfig.loadFromJSONObject(config);
                this.localNotificationsConfig = localNotificationsConfig;
            }
            if(config.has("CardGameActivity"))
            {
                CardGameActivityConfig cardGameActivityConfig = new CardGameActivityConfig();
                cardGameActivityConfig.loadFromJSONObject(config);
                this.cardGameActivityConfig = cardGameActivityConfig;
            }
            // Features is rebuilt on every pass that gets this far, since it depends on no key.
            FeaturesConfig featuresConfig = new FeaturesConfig();
            featuresConfig.loadFromJSONObject(config);
            this.featuresConfig = featuresConfig;
        }
        catch (Throwable t)
        {
            AdWhirlUtil.NonFatalError.collectReport("loadConfigValues in troubles", t);
        }
    }

    /**
     * Must run before any getter is used, because until then every section field is null;
     * CardGameApplication calls it right after construction. adwhirlCheckConfig runs first so that
     * the ad library's preferences hold a config before the manager is started. Each section is
     * assigned before its loadDefaults runs, so a failing default parse still leaves a non-null
     * instance.
     */
    void loadDefaultValues() {
        adwhirlCheckConfig();
        InterstitialAdsConfig interstitialAdsConfig = new InterstitialAdsConfig();
        this.interstitialAdsConfig = interstitialAdsConfig;
        interstitialAdsConfig.loadDefaults();
        MultiplayConfig multiplayConfig = new MultiplayConfig();
        this.multiplayConfig = multiplayConfig;
        multiplayConfig.loadDefaults();
        LocalNotificationsConfig localNotificationsConfig = new LocalNotificationsConfig();
        this.localNotificationsConfig = localNotificationsConfig;
        localNotificationsConfig.loadDefaults();
        CardGameActivityConfig cardGameActivityConfig = new CardGameActivityConfig();
        this.cardGameActivityConfig = cardGameActivityConfig;
        cardGameActivityConfig.loadDefaults();
        FeaturesConfig featuresConfig = new FeaturesConfig();
        this.featuresConfig = featuresConfig;
        featuresConfig.loadDefaults();
    }

    /**
     * Seeds the ad library's preferences with the bundled raw config only when no config key
     * exists, so a stored config is never overwritten here. Each placeholder in matches[i] is
     * replaced by the string resource at replacements[i], so the two arrays must keep the same
     * length and order. The dollar signs are escaped because replaceAll takes a regex, and
     * replaceAll also treats $ and backslash in a replacement value as special.
     */
    private void adwhirlCheckConfig()
    {
        final SharedPreferences prefs = AdWhirlManager.getPrefs();
        final String key = "config";
        if(!prefs.contains(key))
        {
            Context context = CardGameApplication.getAppContext();
            String config = context.getString(R.string.rawConfig);
            String[] matches = {"\\$ID_ADMOB\\$", "\\$NID_ADMOB\\$", "\\$NID_ADMOB_IAD\\$", "\\$ID_FB\\$", "\\$NID_FB\\$"};
            int[] replacements = {R.string.ID_ADMOB, R.string.NID_ADMOB, R.string.NID_ADMOB_IAD, R.string.ID_FB, R.string.NID_FB};
            for(int i = 0; i < matches.length; ++i)
            {
                String s_val = context.getString(replacements[i]);
                config = config.replaceAll(matches[i], s_val);
            }
            // Both values are written in one apply(), which saves asynchronously.
            prefs.edit().putString(key, config).putInt("configversion", 480).apply();
        }
    }


    /**
     * LocalBroadcastManager keeps delivery within this process and hands the intent to registered
     * receivers on the main thread.
     */
    private void broadcastConfigChange()
    {
        Log.d("CardAppConfig", "Broadcasting config change");
        Intent configChanged = new Intent("com.quameto.solitaires.config.changed");
        CardGameApplication.getLbm().sendBroadcast(configChanged);

    }

}
