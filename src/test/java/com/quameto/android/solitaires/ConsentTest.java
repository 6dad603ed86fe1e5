/*
 * Asks the privacy question from the start screen or from the settings' Privacy header, answers
 * it, and checks the stored status, the restriction flags held on D, and what analytics and crash
 * reporting record afterwards. notAnsweredYet removes the stored answer, sets the consent
 * library's static region and status, and turns collection off, so each test starts as an
 * unanswered EEA user unless it says otherwise. asked() builds the consent screen that was
 * started, keeps it in consent for the finishing checks, and returns its dialog. In these tests
 * the stored status is 0 outside the EEA, 1 after a cancel, 2 after yes and 3 after no.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaire.queenie.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The privacy question, asked at start in the EEA and from the settings' Privacy header; its answers, their flags, and the analytics and crash reports those allow. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Set by asked(); tests read it to check that answering finishes the screen.
     */
    private ActivityController<ConsentRequestActivity> consent;

    private FirebaseAnalytics analytics;

    /** A person in the EEA who has not answered yet; the app as it starts, with analytics and crash reports off. */
    @Before
    public void notAnsweredYet() throws Exception {
        GameFlow.freshState();
        // commit() writes at once, so the start screen finds no answer stored.
        CardGameApplication.getAppPrefs().getRawPrefs().edit().remove("privacyConsentStatus").commit();
        // Static fields on the consent library's ConsentInformation choose the region and the
        // prior answer for the code that reads them.
        ConsentInformation.inEeaOrUnknown = true;
        ConsentInformation.consentStatus = ConsentStatus.UNKNOWN;
        D.GDPR_FIREBASE_RESTRICTION = true;
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Collection starts off, so any enabled state seen later was set by the app.
        analytics.setAnalyticsCollectionEnabled(false);
        analytics.getEvents().clear();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    @Test
    public void inTheEeaTheStartScreenAsksAndNoTurnsOffDataSharingAndPlayGames() {
        StartupV2 startup = GameFlow.startScreen(null).get();
        AlertDialog question = asked(shadowOf(startup).getNextStartedActivity());

        // No stores status 3 and sets every restriction.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameFlow.settle(200);
        assertEquals(3, status());
        assertFlags(true);
        assertTrue(consent.get().isFinishing());

        // signing in to Play Games now only tells it is restricted
        startup.findViewById(R.id.gplusButton).performClick();
        // The Play Games button now gives the restricted message instead of signing in.
        GameFlow.settle(200);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.action_restricted_short), message.getText().toString());
    }

    @Test
    public void cancellingTheQuestionLeavesThePersonNotifiedAndRestricted() {
        StartupV2 startup = GameFlow.startScreen(null).get();
        AlertDialog question = asked(shadowOf(startup).getNextStartedActivity());

        // Dismissing without an answer stores 1 and keeps every restriction.
        question.cancel();
        GameFlow.settle(200);
        assertEquals(1, status());
        assertFlags(true);
        assertTrue(consent.get().isFinishing());
    }

    @Test
    public void thePrivacyHeaderAsksAgainAndYesLiftsTheRestrictions() {
        // A stored No is set, and the flags are set to match it, before the start screen opens.
        ConsentRequestActivity.setPrivacyConsentStatus(3);
        ConsentRequestActivity.updatePrivacyConsentFlags();
        StartupV2 startup = GameFlow.startScreen(null).get();
        // an answer given is not asked again at start
        assertNull(shadowOf(startup).getNextStartedActivity());

        SettingsActivityV2 settings = GameFlow.openSettingsHeader(startup, R.string.pref_privacy);
        AlertDialog question = asked(shadowOf(settings).getNextStartedActivity());

        // Yes stores 2, lifts the restrictions, sets the library to personalized and turns crash
        // reporting on.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameFlow.settle(200);
        assertEquals(2, status());
        assertFlags(false);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.consentStatus);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void outsideTheEeaNobodyIsAskedAndNothingIsRestricted() {
        ConsentInformation.inEeaOrUnknown = false;
        StartupV2 startup = GameFlow.startScreen(null).get();
        // Outside the EEA nothing is started, 0 is stored and nothing is restricted.
        assertNull(shadowOf(startup).getNextStartedActivity());
        assertEquals(0, status());
        assertFlags(false);
    }

    @Test
    public void withConsentTheFirstMoveOfAGameIsReported() {
        ConsentInformation.inEeaOrUnknown = false;
        QueenieGame game = new GameFlow().playNewDeal();
        tapStock(game);

        // The first move sends a GameStates event whose item_name is GameNew.
        assertTrue(analytics.getEvents().stream().anyMatch(
                e -> e.name.equals("GameStates") && "GameNew".equals(e.params.getString("item_name"))));
        assertTrue(analytics.isCollectionEnabled());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void afterANoNothingIsReported() {
        ConsentRequestActivity.setPrivacyConsentStatus(3);
        ConsentRequestActivity.updatePrivacyConsentFlags();
        QueenieGame game = new GameFlow().playNewDeal();
        tapStock(game);

        // After a No, the first move records no event at all and collection stays off.
        assertEquals(0, analytics.getEvents().size());
        assertFalse(analytics.isCollectionEnabled());
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    /** A tap on the stock deals a card onto each pile: the game's first move. */
    private static void tapStock(QueenieGame game) {
        PlayGamesTest.tap(game, game.baseDeck.getTopCard()._imageView);
        GameFlow.settle(500);
        // The stock holds 24 cards before the tap and 24 - 7 = 17 after, one dealt to each of the
        // seven piles.
        assertEquals(24 - 7, game.baseDeck._cards.size());
    }

    /** The consent screen that was started, built as the system would; returns its question. */
    private AlertDialog asked(Intent started) {
        assertNotNull("nothing asked", started);
        assertEquals(ConsentRequestActivity.class.getName(), started.getComponent().getClassName());
        consent = Robolectric.buildActivity(ConsentRequestActivity.class, started).setup();
        GameFlow.settle(200);
        // The question is the latest dialog the consent screen showed; its title identifies it.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = question.findViewById(R.id.alertTitle);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.consent_title), title.getText().toString());
        return question;
    }

    private static int status() {
        // -1 means no status is stored.
        return CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", -1);
    }

    private static void assertFlags(boolean restricted) {
        assertEquals(restricted, D.GDPR_FIREBASE_RESTRICTION);
        assertEquals(restricted, D.GDPR_IGC_RESTRICTION);
        assertEquals(restricted, D.GDPR_GPS_RESTRICTION);
        assertEquals(restricted, D.GDPR_PERSONAL_AD_RESTRICTION);
        // The trial-period flag stays false whatever the answer.
        assertFalse(D.GDPR_TRIAL_PERIOD);
    }
}
