/*
 * Drives the start screen and a dealt game under Robolectric to check the Play Games wiring. Each
 * test starts signed out. Where a test needs to be signed in, it answers the sign-in screen that
 * the start screen launches, then checks what the snapshot, leaderboard and achievement clients
 * recorded. Setup resets game state, the Google sign-in client, the static signed-in flag, the
 * save-game singleton and the snapshot store, so no test sees an earlier test's account or saved
 * scores. The helpers act as the person and the host. answerSignIn feeds a result back to the
 * activity, and assertShown checks which Play Games screen was started. saved() parses the
 * high-score JSON stored under SNAPSHOT.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.quameto.android.solitaire.queenie.R;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Play Games from the start screen: sign-in, leaderboards, achievements, a win's score and the saved high scores. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Key of the high scores in the snapshot store. saved() reads it and the merge and reset tests
     * seed it, so it has to match the key the game writes under for those asserts to see anything.
     */
    private static final String SNAPSHOT = "queenieHighScores2";

    @Before
    public void signedOut() throws Exception {
        // Shared game state is reset first; the lines after it undo sign-in leftovers of an
        // earlier test.
        GameFlow.freshState();
        // Signing the client out makes getLastSignedInAccount start from null, which the first
        // test relies on after its own sign-out.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        CardGameApplication.isSignedIn = false;
        // Clears the private static instance field of SaveGame by reflection, so the next use
        // builds a new one instead of carrying over the previous test's.
        GameFlow.field(SaveGame.class, "S_mInstance").set(null, null);
        // Empties the snapshot store; tests that need saved scores put them in after this.
        SnapshotsClient.getSavedData().clear();
    }

    @Test
    public void theSignInButtonSignsInThroughTheSignInScreenAndOutAgain() {
        StartupV2 startup = GameFlow.startScreen(null).get();
        TextView button = startup.findViewById(R.id.gplusButton);
        // the silent sign-in of onResume fails quietly while signed out
        assertEquals(text(R.string.sign_in), button.getText().toString());
        // The silent attempt must not start the interactive sign-in screen; nothing is queued for
        // result yet.
        assertNull(shadowOf(startup).getNextStartedActivityForResult());

        // The click starts the sign-in screen for result; settling lets that happen before
        // answerSignIn takes it from the queue.
        button.performClick();
        GameFlow.settle(200);
        answerSignIn(startup, "player-1");
        assertEquals(text(R.string.sign_out), button.getText().toString());
        // The id passed back in the result is what the sign-in client then reports as the
        // signed-in account.
        assertEquals("player-1", GoogleSignIn.getLastSignedInAccount(startup).getId());

        // A second click while signed in signs out directly, with no screen to answer.
        button.performClick();
        GameFlow.settle(200);
        assertEquals(text(R.string.sign_in), button.getText().toString());
        assertNull(GoogleSignIn.getLastSignedInAccount(startup));
    }

    @Test
    public void leaderboardsAskForSignInFirstAndAFailedSignInSaysPlayGamesIsNotFound() {
        StartupV2 startup = GameFlow.startScreen(null).get();
        View leaderboards = startup.findViewById(R.id.leaderboardsButton);

        // Leaderboards while signed out first start the sign-in screen; cancelling it (null
        // account) ends in the not-found toast instead of the leaderboards.
        leaderboards.performClick();
        GameFlow.settle(200);
        answerSignIn(startup, null);
        assertEquals(text(R.string.gpgnotfound), ShadowToast.getTextOfLatestToast());

        // The second try signs in, and the leaderboard list is started after the sign-in result.
        leaderboards.performClick();
        GameFlow.settle(200);
        answerSignIn(startup, "player-1");
        assertShown(startup, LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS);

        // Now signed in, achievements are the very next screen started, with no sign-in screen in
        // between.
        startup.findViewById(R.id.achievementsButton).performClick();
        GameFlow.settle(200);
        assertShown(startup, AchievementsClient.ACTION_SHOW_ACHIEVEMENTS);
    }

    @Test
    public void aTimedWinWhileSignedInSubmitsTheScoreAndUnlocksAchievements() throws Exception {
        // Signs in before dealing, so the win is reported while signed in.
        signIn();
        QueenieGame game = new GameFlow().playNewDeal();
        winByTappingTheLastCard(game);

        // Queenie's leaderboards are the "simple" ones; the game was dealt by one, the default
        assertEquals(Arrays.asList((long) GameStates._score),
                LeaderboardsClient.getSubmittedScores().get("leaderboard_simple_deal_by_1"));
        // A score above 5000 is why the 5000, 1000 and 500 point achievements are all expected
        // below.
        assertTrue(GameStates._score > 5000);
        // The comparison is order-sensitive, so the ids must come back in exactly this sequence.
        assertEquals(Arrays.asList("achievement_fast_solution", "achievement_first_win", "achievement_5000_points",
                "achievement_1000_points", "achievement_500_points"), new ArrayList<>(AchievementsClient.getUnlocked()));
        // and the saved high scores follow the win
        assertEquals(1, saved().getInt("Won"));
        // The timed, dealt-by-one simple slot holds this win's score, the same score sent to the
        // leaderboard above.
        assertEquals(GameStates._score, saved().getInt("HiScoreSimpleBy1Timed"));
    }

    @Test
    public void atStartTheSavedAndTheDeviceHighScoresAreMerged() throws Exception {
        signIn();
        // Seeds the snapshot with two scores, play and win counts and a negative Vegas bank.
        SnapshotsClient.getSavedData().put(SNAPSHOT, ("{\"HiScores\":{\"HiScoreSimpleBy1Timed\":900,"
                + "\"HiScoreStandardBy2\":100,\"Played\":7,\"Won\":2,\"HiScoreVegasBy1\":-52}}").getBytes("UTF-8"));
        // The device keeps the same names with a queenie prefix; these are the device-side values
        // to merge.
        CardGameApplication.getAppPrefs().getRawPrefs().edit().putInt("queenieHiScoreSimpleBy1Timed", 500)
                .putInt("queenieHiScoreStandardBy2", 300).putInt("queeniePlayed", 3)
                .putInt("queenieHiScoreSimpleBy2Timed", 40).commit();

        // signIn already opened one start screen; this second start, with both sides seeded, runs
        // the merge.
        GameFlow.startScreen(null).get();

        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        JSONObject saved = saved();
        // scores: the higher one on both sides
        assertEquals(900, prefs.getInt("queenieHiScoreSimpleBy1Timed", 0));
        assertEquals(900, saved.getInt("HiScoreSimpleBy1Timed"));
        assertEquals(300, prefs.getInt("queenieHiScoreStandardBy2", 0));
        assertEquals(300, saved.getInt("HiScoreStandardBy2"));
        // counts and Vegas banks: the device's where it has one, else the saved one
        assertEquals(3, prefs.getInt("queeniePlayed", 0));
        assertEquals(3, saved.getInt("Played"));
        assertEquals(2, prefs.getInt("queenieWon", 0));
        assertEquals(2, saved.getInt("Won"));
        assertEquals(-52, prefs.getInt("queenieHiScoreVegasBy1", 0));
        // a score only the device has is saved too; one neither has stays out
        assertEquals(40, saved.getInt("HiScoreSimpleBy2Timed"));
        assertFalse(saved.has("HiScoreSimpleBy3Timed"));
    }

    @Test
    public void resettingTheStatisticsEmptiesTheSavedHighScores() throws Exception {
        signIn();
        // Only counts are seeded here; the reset must clear them.
        SnapshotsClient.getSavedData().put(SNAPSHOT, "{\"HiScores\":{\"Played\":7,\"Won\":2}}".getBytes("UTF-8"));
        StartupV2 startup = GameFlow.startScreen(null).get();
        // Before the reset the snapshot still holds the seeded count.
        assertEquals(7, saved().getInt("Played"));

        SettingsActivityV2 settings = GameFlow.openSettingsHeader(startup, R.string.statistic);
        // The first fragment of the settings screen is taken as the high-score table whose reset
        // button is pressed.
        Fragment table = settings.getFragmentManager().getFragments().get(0);
        withText(table.getView(), text(R.string.pref_ResetSt)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameFlow.settle(500);

        // After the reset the snapshot is stored as zero bytes rather than removed, and the device
        // count is gone as well.
        assertEquals(0, SnapshotsClient.getSavedData().get(SNAPSHOT).length);
        assertFalse(CardGameApplication.getAppPrefs().contains("queeniePlayed"));
    }

    // --- helpers: what a person and the host do ---


    private static void signIn() {
        // Same steps as a person: open the start screen, tap sign-in, answer with player-1. That
        // start activity stays behind.
        StartupV2 startup = GameFlow.startScreen(null).get();
        startup.findViewById(R.id.gplusButton).performClick();
        GameFlow.settle(200);
        answerSignIn(startup, "player-1");
    }

    /** The host answers the sign-in screen started under 516 with the account, or cancels it when there is none. */
    private static void answerSignIn(Activity startup, String accountId) {
        // Robolectric hands out each started-for-result intent once, so every answer needs its own
        // preceding click.
        IntentForResult started = shadowOf(startup).getNextStartedActivityForResult();
        assertNotNull("no sign-in screen", started);
        // The sign-in screen is expected under request code 516 with the sign-in client's action.
        assertEquals(516, started.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        // A null id answers with a cancel and no data; otherwise it answers OK with an intent
        // carrying the account id extra.
        shadowOf(startup).receiveResult(started.intent, accountId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                accountId == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, accountId));
        GameFlow.settle(200);
    }

    private static void assertShown(Activity startup, String action) {
        IntentForResult started = shadowOf(startup).getNextStartedActivityForResult();
        assertNotNull(action + " not started", started);
        // Both Play Games screens are started under request code 5001; only the action tells them
        // apart.
        assertEquals(5001, started.requestCode);
        assertEquals(action, started.intent.getAction());
    }

    /** Puts every card home but the king of the first suit, left alone on the first pile, and taps it home. */
    private static void winByTappingTheLastCard(QueenieGame game) {
        // Holds the king of suit 0 (value 12 of 0..12) so it can be tapped once every other card
        // is home.
        SolitaireCardRef last = null;
        for (int suit = 0; suit < 4; suit++) {
            for (int value = 0; value < 13; value++) {
                SolitaireCardRef card = find(game, suit, value);
                // Only this card goes to the first dealt pile; the other 51 are moved straight to
                // their suit's home pile.
                if (suit == 0 && value == 12) {
                    last = card;
                    card._deckRef.moveCard(card, game.dealtDecks[0]);
                } else {
                    card._deckRef.moveCard(card, game.homeDecks[suit]);
                }
            }
        }
        // Lines up each pile after the moves so the card views sit where their piles are before a
        // tap by screen position.
        for (SolitaireDeckRef deck : game._allDecks) deck.lineUpCards();
        GameFlow.settle(500);
        // With one card left out the game is not yet finished, so the tap alone has to finish it.
        assertFalse(game.isGameFinished());
        tap(game, last._imageView);
        assertTrue(game.isGameFinished());
        // The long settle lets the win's follow-up run before the caller checks submissions and
        // saved scores.
        GameFlow.settle(1500);
    }

    private static SolitaireCardRef find(QueenieGame game, int suit, int value) {
        // Searches every pile for the card and fails the test if no pile holds it.
        for (SolitaireDeckRef deck : game._allDecks) {
            for (SolitaireCardRef card : deck._cards) {
                if (card._suit == suit && card._value == value) return card;
            }
        }
        throw new AssertionError("no card " + suit + "/" + value);
    }

    /** A finger put down on the view and lifted. */
    static void tap(Activity activity, View view) {
        // Aims at the view's centre in window coordinates, because the activity dispatches over
        // its whole window.
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share down time t; the up follows 50 ms later at the same point, forming one
        // gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static JSONObject saved() throws Exception {
        // Decodes the bytes under SNAPSHOT as UTF-8 JSON and returns the HiScores object; it fails
        // if nothing is stored there.
        return new JSONObject(new String(SnapshotsClient.getSavedData().get(SNAPSHOT), "UTF-8")).getJSONObject("HiScores");
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static View withText(View view, String text) {
        // Depth-first search returning the first TextView whose text equals the given one exactly,
        // or null if there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
