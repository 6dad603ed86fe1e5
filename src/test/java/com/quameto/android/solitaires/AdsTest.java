package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import androidx.appcompat.app.AlertDialog;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.gson.JsonObject;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.stubserver.OwnServer;
import com.talsaVik.BillingManager;
import com.talsaVik.BillingStateController;
import com.talsaVik.UserPurchasesState;
import com.talsaVik.skulist.AcquireFragment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Interstitial ads at new games, from the stand-in ad networks (which load and show at once): the shipped
 * configuration and one the ad server sends, the period and mute time, the fallback to the next network,
 * none once bought, and the shop in their place during the trial. An ad shows as the music turned down.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final int SET = 10;
    private static final int LOWERED = 15 / 4;

    private final GameFlow flow = new GameFlow();
    private QueenieGame game;
    private AudioManager audio;

    /** A new process on a fresh install: unpaid, nobody asked for consent, the shipped ad configuration. */
    @Before
    public void freshProcess() throws Exception {
        GameFlow.freshState();
        GameFlow.field(UserPurchasesState.class, "_userPurchasesState").set(null, null);
        GameFlow.field(BillingStateController.class, "billingStateController").set(null, null);
        GameFlow.field(CardGameActivity.class, "interstitialAdReceiver").set(null, null);
        GameFlow.field(CardGameActivity.class, "newGameDialogShown").set(null, false);
        ConsentInformation.inEeaOrUnknown = false;
        ConsentRequestActivity.updatePrivacyConsentFlags();
        com.google.android.gms.ads.InterstitialAd.failLoads = false;
        // the first start's config fetch has ended, and the ad manager starts anew on the shipped configuration
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("AdWhirl.ConfigFetch")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        AdWhirlManager.getPrefs().edit().clear().commit();
        CardGameApplication.getAppConfig().loadDefaultValues();
        InterstitialAdManager old = CardGameApplication.getInterstitialAdManager();
        for (String receiver : new String[] {"configChangeReceiver", "screenSizeChangedReceiver"}) {
            AdWhirlManager.getLbm().unregisterReceiver((BroadcastReceiver) GameFlow.field(InterstitialAdManager.class, receiver).get(old));
        }
        GameFlow.field(InterstitialAdManager.class, "instance").set(null, null);
        InterstitialAdManager manager = InterstitialAdManager.getInstance(CardGameApplication.getAdWhirlManager(),
                "Interstitial", RuntimeEnvironment.getApplication());
        manager.pause();
        Object globals = Class.forName(CardGameApplication.class.getName() + "$SolitaireLazyGlobals").getEnumConstants()[0];
        GameFlow.set(globals, "interstitialAdManager", manager);
    }

    @Test
    public void theThirdNewGameShowsAnAdWithTheMusicDownUntilTheGameIsBack() {
        // with the Facebook app there, each network the shipped weights may pick has an ad to show
        facebookAppInstalled();
        play();
        // the first preload: 10 s after the game starts an adapter is chosen, a minute later it loads
        seconds(70);

        newGame();
        assertEquals(SET, volume());
        newGame();
        assertEquals(LOWERED, volume());
        adClosed();
    }

    @Test
    public void theServersConfigurationShowsOneAtEachNewGameButNoneWithinItsMuteMinutes() {
        play();
        serverSends(2, ration(1, 100, 1));
        seconds(61);

        newGame();
        assertEquals(LOWERED, volume());
        adClosed();
        // the next ad has loaded, but the two minutes have not passed
        seconds(61);
        newGame();
        assertEquals(SET, volume());

        serverSends(0, ration(1, 100, 1));
        seconds(61);
        newGame();
        assertEquals(LOWERED, volume());
    }

    @Test
    public void aGameStartedAnewAfterTheSystemTookTheAdsMemoryShowsOneAgain() {
        facebookAppInstalled();
        play();
        serverSends(0, ration(22, 100, 1));
        seconds(61);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        flow.game.recreate();
        game = flow.game.get();
        seconds(2 * 61);

        newGame();
        assertEquals(LOWERED, volume());
    }

    @Test
    public void whenAdMobFailsToLoadAndThereIsNoFacebookAppMoPubShowsTheAd() {
        com.google.android.gms.ads.InterstitialAd.failLoads = true;
        play();
        serverSends(2, ration(1, 100, 1) + "," + ration(22, 0, 2) + "," + ration(24, 0, 3));
        // AdMob fails at its preload, then each next network gets its turn a minute later
        seconds(3 * 61);

        newGame();
        assertEquals(LOWERED, volume());
    }

    @Test
    public void showsAndFailedLoadsAreReportedToTheAdHintsServerWhoseHintIsKept() throws Exception {
        OwnServer.start();
        try {
            com.google.android.gms.ads.InterstitialAd.failLoads = true;
            play();
            serverSends(2, ration(1, 100, 1) + "," + ration(24, 0, 3));
            seconds(2 * 61);
            newGame();
            assertEquals(LOWERED, volume());
            GameFlow.settle(500);

            List<String> events = new ArrayList<>();
            for (JsonObject report : OwnServer.adReports()) {
                JsonObject event = report.getAsJsonObject("Event");
                events.add(event.get("providerId") + ":" + event.get("event"));
            }
            // AdMob's failed load, then MoPub's show, whose reply makes MoPub the hint
            assertEquals(Arrays.asList("1:0", "24:1"), events);
            assertEquals(24, AdWhirlManager.getPrefs().getInt("IADHint", -1));
        } finally {
            OwnServer.stop();
        }
    }

    @Test
    public void noAdOnceTheAdsAreBought() throws Exception {
        play();
        serverSends(2, ration(1, 100, 1));
        seconds(61);
        BillingManager.BillingUpdatesListener verified = BillingStateController.getInstance().getUpdateListener();
        verified.onPurchasesUpdated(Collections.singletonList(new Purchase(
                "{\"productId\":\"remove.ads.year\",\"purchaseTime\":1600000000000,\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl")));
        GameFlow.settle(300);

        newGame();
        assertEquals(SET, volume());
    }

    @Test
    public void duringTheTrialANewGameAndANoToTheConsentQuestionOpenTheShop() {
        ConsentInformation.inEeaOrUnknown = true;
        ConsentRequestActivity.setPrivacyConsentStatus(3);
        ConsentRequestActivity.updatePrivacyConsentFlags();
        play();
        assertShopOpenedBy(game);

        ConsentRequestActivity consent = Robolectric.buildActivity(ConsentRequestActivity.class, shadowOf(
                GameFlow.openSettingsHeader(flow.startup.get(), R.string.pref_privacy)).getNextStartedActivity()).setup().get();
        GameFlow.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameFlow.settle(200);
        assertShopOpenedBy(consent);
    }

    // --- helpers ---

    /** Starts the app and deals the first game, with the music at a set volume. */
    private void play() {
        game = flow.playNewDeal();
        audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, SET, 0);
    }

    private static void facebookAppInstalled() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
    }

    /** The game's New Game button, then New Deal on the new-game screen. */
    private void newGame() {
        game.onFirstButtonClick(null);
        flow.answerNewGameScreen(R.id.newDealButton);
    }

    /** The ad's own screen closes: the game comes back. */
    private void adClosed() {
        flow.game.pause();
        flow.game.resume();
        assertEquals(SET, volume());
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static void seconds(long s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * What the ad manager does when the ad server answers: stores its configuration and tells of the change. This
     * one shows an ad at every new game, mutes ads for the given minutes after one, and names these networks.
     */
    private static void serverSends(int muteMinutes, String rations) {
        AdWhirlManager.getPrefs().edit().putString("config", "{\"app\":{\"interstitial_ads\":{\"on_new_game\":1,"
                + "\"mute_period\":" + muteMinutes + "}},\"placements\":{\"Interstitial\":{\"rations\":[" + rations + "],\"hint\":{}}}}").commit();
        AdWhirlManager.getLbm().sendBroadcast(new Intent("com.quameto.adwhirl.config.changed"));
        GameFlow.settle(100);
    }

    private static String ration(int type, int weight, int priority) {
        return "{\"type\":" + type + ",\"nname\":\"" + type + "\",\"weight\":" + weight + ",\"priority\":" + priority
                + ",\"key\":\"key-" + type + "\"}";
    }

    private static void assertShopOpenedBy(Activity activity) {
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no shop", shop);
        assertEquals(SettingsActivityV2.class.getName(), shop.getComponent().getClassName());
        assertEquals(AcquireFragment.class.getName(), shop.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }
}
