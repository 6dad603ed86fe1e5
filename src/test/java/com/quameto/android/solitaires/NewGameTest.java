/*
 * Tests the new-game screen and how the game chooses and restarts deals. GameFlow drives the start
 * screen, the game and the new-game screen, and the tests read the chosen deal from the game's
 * state. A deal's level is checked by comparing it with the digit stored for that deal in a
 * shipped asset. getNextPreset is checked mode by mode. A direct run of the screen checks what it
 * writes to the preferences and which result code each button returns. Preferences and stat state
 * are static, so they are cleared before and after every test.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import com.quameto.android.solitaire.queenie.R;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    /**
     * A fresh GameFlow for every test, because JUnit makes a new instance of the class for each
     * test method.
     */
    private final GameFlow flow = new GameFlow();

    /** Preferences and the deal's stat state are static and outlive a test: start and leave with none. */
    @Before
    @After
    public void noGameAndNoChoices() {
        CardGameApplication.ensureGlobalsInitialized(RuntimeEnvironment.getApplication());
        CardGameApplication.getAppPrefsEditor().clear().commit();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
    }

    @Test
    public void newDealFromTheMenuDealsTheNextNumberAndCountsTheLeftGameAsPlayed() throws Exception {
        QueenieGame game = flow.playNewDeal();
        // A first start deals by difficulty 3: the deal's digit in the shipped asset is 3.
        assertEquals(PresetMode.DIFFICULTY, game.initialGameState.presetMode);
        long first = game.gameStates.getSeed();
        assertEquals(3, levelOf(first));

        // The first menu button opens the new-game screen; null stands for the tapped view, which
        // the game is not given here.
        game.onFirstButtonClick(null);
        ActivityController<NewGameV3Dialog> screen = flow.openedNewGameScreen();
        // The warning shows because a deal is in progress and would be abandoned.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.abandonWarning).getVisibility());
        assertEquals(String.valueOf(first), this.<EditText>view(screen, R.id.dealNumber).getText().toString());
        // Incremental mode makes the next deal the current number plus one, as checked after the
        // result returns.
        this.<RadioGroup>view(screen, R.id.presetModeGroup).check(R.id.modeIncremental);
        screen.get().findViewById(R.id.newDealButton).performClick();
        flow.returnResult(screen.get());

        assertEquals(first + 1, game.gameStates.getSeed());
        // The stored played count reads 2 once one deal has been left for the next.
        assertEquals(2, CardGameApplication.getAppPrefs().getInt("queeniePlayed", 0));
        // A fresh deal leaves 24 cards in the stock.
        assertEquals(24, game.baseDeck._cards.size());
    }

    @Test
    public void restartDealsTheSameCardsAgainAndClearsTheMoves() {
        QueenieGame game = flow.playNewDeal();
        long seed = game.gameStates.getSeed();
        List<String> dealt = tableau(game);
        // One tap on the stock counts as one move.
        game.onBaseClick(game.baseDeck);
        assertEquals(1, GameStates._movesCount);

        game.onFirstButtonClick(null);
        flow.answerNewGameScreen(R.id.restartButton);

        assertEquals(seed, game.gameStates.getSeed());
        // The same seed and the same piles in the same order, card by card.
        assertEquals(dealt, tableau(game));
        assertEquals(24, game.baseDeck._cards.size());
        assertEquals(0, GameStates._movesCount);
    }

    @Test
    public void nextDealNumberFollowsTheMode() throws Exception {
        QueenieGame game = flow.playNewDeal();
        InitialGameState state = game.initialGameState;

        state.presetMode = PresetMode.CUSTOM;
        state.seed = 777;
        // Custom mode returns the stored seed unchanged.
        assertEquals(777, game.getNextPreset());

        state.presetMode = PresetMode.INCREMENTAL;
        assertEquals(778, game.getNextPreset());
        state.seed = 200000;
        // Incremental mode wraps from 200000 back to 1, which keeps deals within 1..199999, the
        // range the random draw is checked against below.
        assertEquals(1, game.getNextPreset());

        state.presetMode = PresetMode.RANDOM;
        long random = game.getNextPreset();
        assertTrue(random >= 1 && random <= 199999);

        state.presetMode = PresetMode.DIFFICULTY;
        // For each level from 1 to 5, the chosen deal's digit in the asset equals that level.
        for (int level = 1; level <= 5; level++) {
            state.difficultyLevel = level;
            assertEquals(level, levelOf(game.getNextPreset()));
        }

        // the level an older version stored becomes the mode on the first load, and stays
        CardGameApplication.getAppPrefsEditor().remove("presetMode").putString("queeniegameLevel", "2").commit();
        // Loading with no presetMode and an old level string stored writes DIFFICULTY mode and
        // turns the level into an int.
        new InitialGameState().loadParams();
        assertEquals("DIFFICULTY", CardGameApplication.getAppPrefs().getString("presetMode", null));
        assertEquals(2, CardGameApplication.getAppPrefs().getInt("difficultyLevel1To5", 0));
    }

    @Test
    public void screenStoresTheTypedNumberAndKeepsTheDealNumberWhenTheFieldIsEmpty() {
        CardGameApplication.getAppPrefsEditor().putLong("queenieseed", 42).commit();

        // An empty field keeps 42; the new-deal button answers 15086, and the restart button below
        // answers 15085.
        NewGameV3Dialog screen = chooseAndPress(R.id.modeCustom, "", 3, R.id.newDealButton);
        assertEquals(15086, shadowOf(screen).getResultCode());
        assertEquals(42, CardGameApplication.getAppPrefs().getLong("queenieseed", 0));
        assertEquals("CUSTOM", CardGameApplication.getAppPrefs().getString("presetMode", ""));

        chooseAndPress(R.id.modeCustom, "123456", 3, R.id.newDealButton);
        assertEquals(123456, CardGameApplication.getAppPrefs().getLong("queenieseed", 0));

        // A restart keeps its deal whatever is typed; the level can't go below 1.
        screen = chooseAndPress(R.id.modeDifficulty, "5", 0, R.id.restartButton);
        assertEquals(15085, shadowOf(screen).getResultCode());
        assertEquals(123456, CardGameApplication.getAppPrefs().getLong("queenieseed", 0));
        assertEquals("DIFFICULTY", CardGameApplication.getAppPrefs().getString("presetMode", ""));
        // A rating of 0 is stored as 1.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("difficultyLevel1To5", 0));
    }

    private NewGameV3Dialog chooseAndPress(int mode, String number, int level, int button) {
        // curScore is passed as the game passes its score, here 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewGameV3Dialog.class).putExtra("curScore", 0);
        ActivityController<NewGameV3Dialog> screen = Robolectric.buildActivity(NewGameV3Dialog.class, intent).setup();
        this.<RadioGroup>view(screen, R.id.presetModeGroup).check(mode);
        this.<EditText>view(screen, R.id.dealNumber).setText(number);
        this.<RatingBar>view(screen, R.id.difficulty).setRating(level);
        screen.get().findViewById(button).performClick();
        // Each button finishes the screen, so the result code and preferences read afterwards are
        // final.
        assertTrue(screen.get().isFinishing());
        return screen.get();
    }

    private <V extends View> V view(ActivityController<NewGameV3Dialog> screen, int id) {
        return screen.get().findViewById(id);
    }

    /**
     * Writes suit/value for each card and a "|" after each pile, so pile boundaries count too: the
     * same cards spread differently over the piles give a different list.
     */
    private static List<String> tableau(QueenieGame game) {
        List<String> cards = new ArrayList<>();
        for (SolitaireDeckRef pile : game.dealtDecks) {
            for (SolitaireCardRef card : pile._cards) cards.add(card._suit + "/" + card._value);
            cards.add("|");
        }
        return cards;
    }

    /** A deal's level: its digit in the stat file the asset STAT/queenie-1-1.zip holds. */
    private static int levelOf(long deal) throws Exception {
        // Reads the byte at offset deal − 1 of the entry asserted below and subtracts '0' to turn
        // the ASCII digit into its number; for example, deal 1 reads the first byte.
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("STAT/queenie-1-1.zip");
             ZipInputStream zip = new ZipInputStream(asset)) {
            assertEquals("queenie-1-1.stat", zip.getNextEntry().getName());
            zip.skip(deal - 1);
            return zip.read() - '0';
        }
    }
}
