/*
 * Decides when to show interstitial ads in response to game events. getInstance keeps one static
 * instance per activity, identified by hashCode, and rebuilds it when the activity changes. The
 * constructor registers a local broadcast receiver that reloads the interstitial config, and it
 * points the application-wide ad manager at the activity. Each event handler checks isReady and
 * the trial flag, then handleEvent counts the event and shows an ad once the count reaches that
 * event's period outside the mute window. The lifecycle methods forward to the manager, and
 * destroy unregisters the receiver and drops the instance.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceActivity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;
import com.talsaVik.skulist.AcquireFragment;

import java.util.Locale;

/**
 * Управление ad.
 */
public class AdEventReceiver {
    private final String TAG = "IADEventReceiver";

    private final Context context;
    /**
     * hashCode of the activity the instance was built for; -1 means no instance has been built
     * yet.
     */
    private static int activityId = -1;
    private static AdEventReceiver instance;
    final InterstitialAdManager interstitialAdManager;
    private CardAppConfig.InterstitialAdsConfig interstitialConfig;

    /**
     * Each event handler passes its counter to handleEvent and stores the returned value back
     * here.
     */
    private int onStartCounter = 0;
    private int onNewGameCounter = 0;
    private int onWinGameCounter = 0;
    private int onChangedAppearanceCounter = 0;
    private int onClosedOptionCounter = 0;
    private int onShowSolutionCounter = 0;
    private int onShareResultCounter = 0;

    private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyApplicationConfiguration();
        }
    };

    public static AdEventReceiver getInstance(Activity activity) {
        // When the activity changes, the old instance unregisters its config receiver before being
        // replaced. The new one reuses the same application-wide ad manager and repoints it to the
        // new activity.
        if (activity.hashCode() != activityId || activityId == -1 || instance == null || instance.interstitialAdManager == null){
            if(instance != null){
                instance.handleContextChanging();
            }

            instance = new AdEventReceiver(activity);
        }

        // Restrictions are reapplied on every call, including when the existing instance is
        // reused.
        instance.interstitialAdManager.setRestrictions(D.GDPR_FIREBASE_RESTRICTION);

        return instance;
    }

    private AdEventReceiver(Context context) {
        this.context = context;
        CardGameApplication
                .getLbm()
                .registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.solitaires.config.changed"));
        this.interstitialAdManager = CardGameApplication.getInterstitialAdManager();
        this.interstitialAdManager.setActivity((Activity) context);
        this.interstitialAdManager.setRestrictions(D.GDPR_FIREBASE_RESTRICTION);

        activityId = context.hashCode();

        // Loads the config immediately so isReady can pass before any change broadcast arrives.
        applyApplicationConfiguration();
    }

    private void handleContextChanging(){
        try
        {
            CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
        } catch (Throwable e)
        {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }
    }

    private void applyApplicationConfiguration(){
        CardAppConfig config = CardGameApplication.getAppConfig();

        // A null config leaves interstitialConfig unchanged, which is null on the first call, so
        // isReady then fails.
        if (config != null) {
            interstitialConfig = config.getInterstitialAdsConfig();
            interstitialAdManager.mutePeriod = interstitialConfig.mutePeriodTime;
        } else {
            SolitaireLog.e(TAG, "applyApplicationConfiguration. Config is not available");
        }
    }

    private boolean isReady(){
        if (interstitialConfig == null) {
            SolitaireLog.e(TAG, "Config not present.");
            return false;
        } else if (!interstitialConfig.interstitialAdsEnabled) {
            SolitaireLog.e(TAG, "AD disabled");
            return false;
        }

        return true;
    }

    // ==========================================================================================
    // ---------------------------------- Event handlers ----------------------------------------
    // ==========================================================================================

    void onStartApp() {
        SolitaireLog.d(TAG, "onStartApp");
        // During the trial period this event shows no ad; onNewGame opens the shop instead.
        if (!isReady() || D.GDPR_TRIAL_PERIOD) {
            return;
        }

        onStartCounter =handleEvent(interstitialConfig.onStartAppPeriod, onStartCounter);
    }

    void onNewGame() {
        SolitaireLog.d(TAG, "onNewGame");
        if (!isReady()) {
            return;
        }

        if (D.GDPR_TRIAL_PERIOD) {
            // Откроем магазин
            showShop();
        } else {
            onNewGameCounter = handleEvent(interstitialConfig.onNewGamePeriod, onNewGameCounter);
        }
    }

    void onWinGame() {
        SolitaireLog.d(TAG, "onWinGame");
        if (!isReady() || D.GDPR_TRIAL_PERIOD) {
            return;
        }

        onWinGameCounter =handleEvent(interstitialConfig.onWinGamePeriod, onWinGameCounter);
    }

    void onChangedAppearance() {
        SolitaireLog.d(TAG, "onChangedAppearance");
        if (!isReady() || D.GDPR_TRIAL_PERIOD) {
            return;
        }

        onChangedAppearanceCounter =handleEvent(interstitialConfig.onChangeAppearancePeriod, onChangedAppearanceCounter);
    }

    void onShowSolution() {
        SolitaireLog.d(TAG, "onShowSolution");
        if (!isReady() || D.GDPR_TRIAL_PERIOD) {
            return;
        }

        onShowSolutionCounter =handleEvent(interstitialConfig.onShowSolutionPeriod, onShowSolutionCounter);
    }

    /**
     * Example with period 3 and counter 0: the first two calls return 1 and 2 with a frequency
     * log. The third reaches 3 and shows an ad; on success the mute period is renewed and the
     * counter returns to 0. If the show fails, the counter stays at 3 and the next event tries
     * again.
     */
    private int handleEvent(int period, int counter){
        // for multiplayer we should not show ad
        if (D.MULTIPLAY) {
            AdapterLog.d(TAG, "Ad is disabled in Multiplay mode");
            return counter;
        }

        // Period 0 disables the event without counting it.
        if (period == 0) {
            AdapterLog.d(TAG, "Ad is disabled for this event");
            return counter;
        }

        counter += 1;
        long currentTimeMillis = System.currentTimeMillis();
        // Events during the mute period still increment the counter, so the first event after it
        // ends can show at once.
        if (currentTimeMillis <= interstitialAdManager.getMuteEndsTime()) {
            // The second format argument is always 0.
            AdapterLog.d(TAG, String.format(Locale.US, "Ad is not shown due to mute period, wait Max(%d or %d) secs for next ad", (interstitialAdManager.getMuteEndsTime() - currentTimeMillis) / 1000, 0));
            return counter;
        } else {
            if (counter >= period) {
                if (interstitialAdManager.showInterstitialAd()) {
                    interstitialAdManager.renewMutePeriod();
                    counter = 0;
                }
            } else {
                AdapterLog.d(TAG, String.format(Locale.US, "Ad is not shown due to frequency limit, counter is %d of %d", counter, period));
                return counter;
            }
        }

        // Reached only after a show was attempted, whether or not it succeeded.
        interstitialAdManager.preloadAdWithNextAdapter(true);

        return counter;
    }

    // ==========================================================================================
    // ---------------------------------- Lifecycle events --------------------------------------
    // ==========================================================================================

    void updateConfiguration() {
        interstitialAdManager.updateConfiguration();
    }

    void pause(){
        interstitialAdManager.pause();
    }

    void resume(){
        interstitialAdManager.resume();
    }

    void destroy() {
        try
        {
            CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
        } catch (Throwable e)
        {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }

        interstitialAdManager.destroy(true);
        // Clearing the static instance makes the next getInstance build a fresh one.
        instance = null;
    }

    /**
     * Uses the stored context, the activity passed to getInstance, to open settings on
     * AcquireFragment.
     */
    private void showShop(){
        Intent settingsIntent = new Intent(context, SettingsActivityV2.class);
        settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AcquireFragment.class.getName());
        context.startActivity(settingsIntent);
    }
}
