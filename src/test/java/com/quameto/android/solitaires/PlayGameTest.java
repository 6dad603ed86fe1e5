/*
 * Plays a dealt game of Queenie the way a person would, under Robolectric, through GameFlow's
 * startup and game activities. Setup clears prefs and the static game state, fixes the deal with
 * seed 3 and marks tips as already shown, so each test starts on the same known table without a
 * dialog over it. Each test sets its own preferences, calls play(), then touches, drags, taps,
 * presses keys or menu buttons, and checks piles, labels, dialogs, sounds and started intents.
 * Every gesture helper settles the main looper afterwards, so animations and posted work finish
 * before the asserts run.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.Gson;
import com.quameto.android.solitaire.queenie.R;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Queenie as a person does, from the start screen's Play, on deal 3:
 * piles 6♥ | 3♦ K♦ | 8♠ K♠ 6♦ | 2♦ J♥ Q♥ A♠ | 2♠ A♦ 4♣ 4♥ 9♦ | 10♦ J♣ 10♠ J♠ 5♠ 7♣ |
 * 7♦ 9♥ 9♣ A♣ A♥ 9♠ 4♠; the stock deals 5♣ 5♥ Q♦ 10♥ 8♦ 6♣ 8♥ first.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {
    /**
     * Holds the activity controllers between steps, so a test can pause, stop and destroy them and
     * then start the game again.
     */
    private final GameFlow flow = new GameFlow();
    /**
     * Set only by play() or flow.play(); every helper that reads it needs one of those to run
     * first.
     */
    private QueenieGame game;

    @Before
    public void dealThreeWithoutTips() {
        // Runs the same reset as @After and before the prefs below are written, because clearing
        // afterwards would wipe them.
        freshInstall();
        // newProcess() just set this to false; setting it back keeps the first tip dialog from
        // opening over the table.
        ReflectionHelpers.setStaticField(CardGameActivity.class, "hintsShown", true);
        pref("presetMode", "CUSTOM");
        // Seed 3 gives the deal in the class comment, and every card, count and score below
        // depends on it.
        CardGameApplication.getAppPrefsEditor().putLong("queenieseed", 3).commit();
    }

    /** Robolectric keeps the app's static state between tests: each ends as a fresh install. */
    @After
    public void freshInstall() {
        // commit() writes at once, so the next read in this test already sees the empty prefs.
        CardGameApplication.getAppPrefsEditor().clear().commit();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        newProcess();
    }

    /** The static game state a new process starts with. */
    private static void newProcess() {
        // New objects rather than cleared ones, so nothing an earlier activity still holds is
        // shared with the next game.
        GameStates.normalState = new GameStates.NormalState();
        GameStates.movesParametersList = new ArrayList<>();
        GameStates._score = 0;
        GameStates._movesCount = 0;
        // These flags are private statics of the activity, so they are reached by reflection.
        ReflectionHelpers.setStaticField(CardGameActivity.class, "newGameDialogShown", false);
        ReflectionHelpers.setStaticField(CardGameActivity.class, "hintsShown", false);
        ReflectionHelpers.setStaticField(CardGameActivity.class, "interstitialAdReceiver", null);
    }

    @Test
    public void dragMovesACardWithTheCardsOnItAndPutsBackADropTheRulesRefuse() {
        play();
        // 8♠ is the bottom card of the run on pile 2; its position shows whether a refused drop
        // put the run back where it was.
        SolitaireCardRef eight = pile(2)._cards.get(0);
        int x = eight.getScreenPosition().x, y = eight.getScreenPosition().y;

        // Pile 1 ends in K♦, and the drop is refused, so the run and its place on the screen stay
        // as they were.
        drag(pile(2), pile(1));
        assertEquals("[8♠, K♠, 6♦]", cards(pile(2)));
        assertEquals(x, eight.getScreenPosition().x);
        assertEquals(y, eight.getScreenPosition().y);

        // 8♠ fits on 9♦, and K♠ 6♦ move with it because they lie on it.
        drag(pile(2), pile(4));
        assertEquals("[2♠, A♦, 4♣, 4♥, 9♦, 8♠, K♠, 6♦]", cards(pile(4)));
        assertEquals("[]", cards(pile(2)));
        // the move sends the ace on top of another pile home
        assertEquals("[2♦, J♥, Q♥]", cards(pile(3)));
        // A♠ goes to the first home pile; as the rules test shows, a home pile is not tied to one
        // suit.
        assertEquals("[A♠]", cards(game.homeDecks[0]));

        // onto the empty pile only the king of the run 3♦ K♦ goes
        drag(pile(1), pile(2));
        // Pile 2 is empty now, so drag() aims at that pile's origin instead of at a top card.
        assertEquals("[K♦]", cards(pile(2)));
        assertEquals("[3♦]", cards(pile(1)));
    }

    @Test
    public void inTapModeATapPicksTheCardsAndATapOnAPilePutsThemThere() {
        // Written before play(), because the activity reads these settings when it starts.
        pref("tapMode", true);
        pref("queeniesmartTapMode", true);
        play();

        // 6♦ may go onto 7♣ and 8♠ onto 9♦: two places, so the second tap chooses
        tap(pile(2).getTopCard());
        // This second tap lands on 7♣ and chooses it, so the picked 6♦ goes there.
        tap(pile(5).getTopCard());
        assertEquals("[8♠, K♠]", cards(pile(2)));
        assertEquals("[10♦, J♣, 10♠, J♠, 5♠, 7♣, 6♦]", cards(pile(5)));

        // 3♦ K♦ fits only onto 4♠, so smart tap moves it at once
        tap(pile(1).getTopCard());
        assertEquals("[]", cards(pile(1)));
        assertEquals("[7♦, 9♥, 9♣, A♣, A♥, 9♠, 4♠, 3♦, K♦]", cards(pile(6)));
    }

    @Test
    public void doubleTapSendsACardHomeWhenItFits() {
        play();
        // The top card of pile 3 is A♠, which fits an empty home pile.
        doubleTap(pile(3).getTopCard());
        assertEquals("[A♠]", cards(game.homeDecks[0]));
        assertEquals("[2♦, J♥, Q♥]", cards(pile(3)));

        // Q♥ has no home yet
        doubleTap(pile(3).getTopCard());
        assertEquals("[2♦, J♥, Q♥]", cards(pile(3)));
    }

    @Test
    public void aTapOnTheStockDealsOneCardOntoEachPile() {
        play();
        // 52 cards minus 28 dealt leaves 24 in the stock; one tap deals 7 of them, leaving 17.
        tap(game.baseDeck.getTopCard());
        assertEquals(17, game.baseDeck._cards.size());
        String[] dealt = {"5♣", "5♥", "Q♦", "10♥", "8♦", "6♣", "8♥"};
        for (int i = 0; i < 7; i++) {
            // Pile i started with i + 1 cards, so it holds i + 2 after one card each.
            assertEquals(i + 2, pile(i)._cards.size());
            assertEquals(dealt[i], pile(i).getTopCard().toString());
        }

        // 24 cards make three full rounds and one of three cards
        for (int i = 0; i < 3; i++) tap(game.baseDeck.getTopCard());
        assertEquals(0, game.baseDeck._cards.size());
        assertEquals(5, pile(0)._cards.size());
        assertEquals(7, pile(2)._cards.size());
        assertEquals(7, pile(3)._cards.size());
    }

    @Test
    public void theStatusLineShowsScoreAndTimeLeftAndTimeUpOpensItsDialog() {
        // Written before play(), so this game has 30 seconds.
        pref("queeniemaxTime", "30");
        play();
        assertEquals("0", label(R.id.scoresLabelView));

        doubleTap(pile(3).getTopCard());
        // A♠ went home, which is worth 10 points.
        assertEquals("10", label(R.id.scoresLabelView));

        // two points are lost every ten seconds of a timed game
        while (GameStates.normalState.secCount < 10) GameFlow.settle(100);
        assertEquals("20", label(R.id.timeLabelView));
        assertEquals("8", label(R.id.scoresLabelView));

        while (GameStates.normalState.secCount <= 30) GameFlow.settle(100);
        AlertDialog timeUp = latestDialog();
        // 52 cards less the one A♠ at home gives 51.
        assertEquals("Time is up. 51 cards are not home. ", message(timeUp));
        timeUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(500);
        assertStarted(NewGameV3Dialog.class);
    }

    @Test
    public void theMenuOpensFromItsGripTheMenuKeyBackAndATableTapAndClosesOnBack() {
        // With these settings, Back on a closed menu opens it, as the last key press in this test
        // shows.
        pref("BackButFun", "2");
        pref("menuCl", true);
        play();
        View grip = game.findViewById(R.id.gripButton);
        assertFalse(menuOpen());

        grip.performClick();
        assertTrue(menuOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(menuOpen());

        key(KeyEvent.KEYCODE_MENU);
        assertTrue(menuOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(menuOpen());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(menuOpen());

        // a tap on the table, away from the cards
        grip.performClick();
        // 10 pixels in from the bottom-left corner, below the cards.
        int bottom = game.mainLayout.getHeight() - 10;
        touch(MotionEvent.ACTION_DOWN, 10, bottom);
        touch(MotionEvent.ACTION_UP, 10, bottom);
        assertTrue(menuOpen());
    }

    @Test
    public void theMenuButtonsStartANewGameTheSettingsTheStatisticsTheOnlineStatisticsAndExit() {
        play();
        // The menu bar's children, by index: 0 new game, 1 undo, 2 tip, 3 settings, 4 statistics,
        // 5 online statistics, 6 exit.
        menuButton(3);
        assertEquals(SettingsActivityV2.class.getName(), startedNext().getComponent().getClassName());
        menuButton(4);
        assertEquals(getString(R.string.statistic), ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText());
        latestDialog().dismiss();
        menuButton(5);
        Intent browser = startedNext();
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("url").startsWith("https://cardgames.example/viewStat/"));
        menuButton(0);
        assertStarted(NewGameV3Dialog.class);
        menuButton(6);
        assertTrue(game.isFinishing());
    }

    @Test
    public void undoTakesBackAStockDealAnAutoHomeMoveAndARunOneAtATimeFromBackAndTheMenu() {
        // With this setting, Back takes back the last move instead of opening the menu.
        pref("BackButFun", "1");
        play();
        String dealt = table();
        drag(pile(2), pile(4));
        String moved = table();
        tap(game.baseDeck.getTopCard());

        // the dealt cards go back into the stock face down
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(moved, table());

        // The next undo returns A♠ from home to pile 3, but the run stays on pile 4.
        menuButton(1);
        assertEquals("[2♦, J♥, Q♥, A♠]", cards(pile(3)));
        assertEquals("[2♠, A♦, 4♣, 4♥, 9♦, 8♠, K♠, 6♦]", cards(pile(4)));
        menuButton(1);
        assertEquals(dealt, table());
        // Taking A♠ back from home also takes back its 10 points.
        assertEquals(0, GameStates._score);

        ShadowToast.reset();
        // The history is empty now, so undo only shows a toast and the table stays as it was.
        menuButton(1);
        assertEquals(getString(R.string.noUndo), ShadowToast.getTextOfLatestToast());
        assertEquals(dealt, table());
    }

    @Test
    public void leavingTheAppAndStartingItAgainBringsBackTheTableAndItsMoves() {
        // untimed, so that the score stays as it was
        pref("queenietimedGame", false);
        play();
        drag(pile(2), pile(4));
        String beforeDeal = table();
        tap(game.baseDeck.getTopCard());
        String left = table();
        int score = GameStates._score;

        // Destroys both activities, and newProcess() wipes the statics, as a killed process would;
        // play() then has only the saved state to read.
        flow.game.pause().stop().destroy();
        flow.startup.pause().stop().destroy();
        newProcess();
        game = flow.play();
        assertNull("a game in progress needs no new deal", shadowOf(game).getNextStartedActivity());

        assertEquals(left, table());
        assertEquals(score, GameStates._score);
        // The undo history was restored too, so one undo takes back the stock deal.
        menuButton(1);
        assertEquals(beforeDeal, table());
    }

    @Test
    public void winningPlaysApplauseKeepsTheWinBouncesTheCardsAndOkLeadsToANewGame() {
        play();
        ShadowSoundPool sounds = sounds();
        // Forgets sounds played earlier, so only the win can make the applause check pass.
        sounds.clearPlayed();
        flow.winWithTheLastKing();
        AlertDialog finish = endTheDance();

        assertTrue(sounds.wasResourcePlayed(R.raw.applause));
        // The win count is kept in the app prefs.
        assertEquals(1, CardGameApplication.getAppPrefs().getInt("queenieWon", 0));
        // ten for the king and a bonus for the time taken
        assertTrue(GameStates._score > 10);
        // This win's score is the one stored as the high score.
        assertEquals(GameStates._score, CardGameApplication.getAppPrefs().getInt("queenieHiScoreSimpleBy1Timed", 0));
        assertTrue(message(finish).startsWith(getString(R.string.greeting)));
        finish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(500);
        assertStarted(NewGameV3Dialog.class);
    }

    @Test
    public void shareAfterAWinSendsTheResultThroughAChooser() {
        play();
        flow.winWithTheLastKing();
        // The neutral button of the finish dialog is Share.
        endTheDance().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        GameFlow.settle(500);

        Intent chooser = startedNext();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My Queenie Solitaire result", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("I solved deal 3 of Queenie Solitaire with a score of " + GameStates._score + ".\n" + getString(R.string.greeting)));
        assertTrue(text, text.endsWith("http://share.example/facebook?id=com.quameto.android.solitaire.queenie"));
    }

    @Test
    public void tipsShowInTurnAndDontShowAgainStopsThemAfterANewDeal() {
        // Cleared here, so the first tip opens when play() starts the game.
        ReflectionHelpers.setStaticField(CardGameActivity.class, "hintsShown", false);
        play();
        AlertDialog tip = latestDialog();
        assertEquals(getString(R.string.doYouKnow), ((TextView) tip.findViewById(R.id.alertTitle)).getText());
        assertEquals(getString(R.string.hint1), message(tip));
        // The positive button brings the next tip.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(200);
        tip = latestDialog();
        assertEquals(getString(R.string.hint6), message(tip));
        ((CheckBox) tip.findViewById(R.id.dont_show_again)).setChecked(true);
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameFlow.settle(200);

        // The tip button still shows a tip on request.
        menuButton(2);
        assertEquals(getString(R.string.hint3), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // a later run of the app deals again without a tip
        ReflectionHelpers.setStaticField(CardGameActivity.class, "hintsShown", false);
        menuButton(0);
        flow.answerNewGameScreen(R.id.newDealButton);
        // The latest dialog is still an earlier tip, now closed, so no new one opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void soundsPlayFromResRawOnlyWhileSoundIsOn() {
        pref("soundOn", false);
        play();
        ShadowSoundPool sounds = sounds();
        sounds.clearPlayed();
        tap(game.baseDeck.getTopCard());
        // The stock deal played no card sound while sound was off.
        assertFalse(sounds.wasResourcePlayed(R.raw.get_card));
        assertFalse(sounds.wasResourcePlayed(R.raw.put_card));

        // the settings screen turns it on again
        pref("soundOn", true);
        // The settings change is flagged and the activity paused and resumed, as coming back from
        // the settings screen would; after that the stock deal plays get_card.
        CardGameApplication.setModifiedState(64);
        flow.game.pause().resume();
        GameFlow.settle(500);
        tap(game.baseDeck.getTopCard());
        assertTrue(sounds.wasResourcePlayed(R.raw.get_card));
    }

    @Test
    public void arrowAndEnterKeysPickAPileMoveItsCardsAndDealTheStock() {
        pref("keybMode", true);
        play();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        // The key sequence ends with the run from 8♠ moved onto 9♦ on pile 4.
        assertEquals("[2♠, A♦, 4♣, 4♥, 9♦, 8♠, K♠, 6♦]", cards(pile(4)));

        // after a move the stock is selected again
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(17, game.baseDeck._cards.size());
        // Three more presses empty the stock (7 + 7 + 3).
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, game.baseDeck._cards.size());
        String table = table();
        ShadowSoundPool sounds = sounds();
        sounds.clearPlayed();
        // Enter on the empty stock plays the shuffle sound, but no card moves.
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(sounds.wasResourcePlayed(R.raw.shuffle));
        assertEquals(table, table());
    }

    // --- the rules the jobs rest on, on a dealt game ---

    @Test
    public void autoHomeSendsAnAceAtOnceAndAnotherCardOnlyOverBothSuitsOfTheOtherColour() {
        play();
        SolitaireCardRef two = card("2♦");
        // The cards are moved by hand, so the auto-home rule is checked without going through a
        // drag.
        put(card("A♦"), game.homeDecks[1]);
        put(card("A♣"), game.homeDecks[0]);
        put(two, pile(0));
        // Only clubs of the black suits is home, so 2♦ may not go yet.
        assertEquals(0, game.tryCardToHome(two));

        put(card("A♠"), game.homeDecks[3]);
        // With both black aces home, 2♦ goes onto A♦ and the call returns 1.
        assertEquals(1, game.tryCardToHome(two));
        assertEquals("[A♦, 2♦]", cards(game.homeDecks[1]));

        SolitaireCardRef ace = card("A♥");
        put(ace, pile(0));
        // An ace goes home at once, with no condition on other suits.
        assertEquals(1, game.tryCardToHome(ace));
    }

    @Test
    public void scoringGivesTenForACardHomeTakesFifteenForOneBackAndStaysAtOrAboveNothing() {
        play();
        game.calcScoresOnDrop(3, 2);
        // The first call leaves the score at 0 and the second adds 10.
        game.calcScoresOnDrop(3, 3);
        assertEquals(10, GameStates._score);
        game.calcScoresOnDrop(2, 3);
        // 10 − 15 would be −5, but the score stops at 0.
        assertEquals(0, GameStates._score);

        // With scoring off, the same call that was a no-op above still gives 0.
        GameStates.normalState._isScoringOn = false;
        game.calcScoresOnDrop(3, 2);
        assertEquals(0, GameStates._score);
    }

    @Test
    public void theSavedGameStateReadsBackAsItWasWritten() {
        // untimed, so that the state kept after the last move stays as it is
        pref("queenietimedGame", false);
        play();
        drag(pile(2), pile(4));
        tap(game.baseDeck.getTopCard());
        Gson gson = new Gson();
        // Everything is taken as JSON strings, so the comparison afterwards covers every field
        // that Gson writes.
        String moves = gson.toJson(GameStates.movesParametersList);
        String state = GameStates.normalState.toJson();
        int score = GameStates._score;
        int count = GameStates._movesCount;

        newProcess();
        // Building GameStates from the saved initial state fills the statics that newProcess()
        // just replaced.
        new GameStates(game.initialGameState);
        assertEquals(moves, gson.toJson(GameStates.movesParametersList));
        assertEquals(state, GameStates.normalState.toJson());
        assertEquals(score, GameStates._score);
        assertEquals(count, GameStates._movesCount);
    }

    // --- a person's hands ---

    private void play() {
        game = flow.playNewDeal();
    }

    private void touch(int action, float x, float y) {
        GameFlow.touch(game, action, x, y);
    }

    private void tap(SolitaireCardRef card) {
        // One second of settling lets the move animation finish before the caller checks anything.
        tapTimes(card, 1);
        GameFlow.settle(1000);
    }

    private void doubleTap(SolitaireCardRef card) {
        tapTimes(card, 2);
        GameFlow.settle(1000);
    }

    private void tapTimes(SolitaireCardRef card, int times) {
        // 10 pixels in from the card's corner, so the touch lands on the card.
        int x = card.getScreenPosition().x + 10, y = card.getScreenPosition().y + 10;
        // No settling between the taps, so the second one follows at once, as in a double tap.
        for (int i = 0; i < times; i++) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
        }
    }

    /** Drags a pile by its top card until that card lies over the other pile's top card. */
    private void drag(SolitaireDeckRef from, SolitaireDeckRef to) {
        AbsoluteLayout.LayoutParams top = from.getTopCard().getScreenPosition();
        SolitaireCardRef target = to.getTopCard();
        float x = top.x + 10, y = top.y + 10;
        // An empty target has no top card, so the drag aims at the pile's origin.
        float dx = (target == null ? to._originX : target.getScreenPosition().x) - top.x;
        // 20 pixels lower, so the dragged card overlaps the target card instead of stopping at its
        // edge.
        float dy = (target == null ? to._originY : target.getScreenPosition().y + 20) - top.y;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Five MOVE events, so the drag passes through points in between instead of jumping to the
        // end.
        for (int step = 1; step <= 5; step++) touch(MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        GameFlow.settle(1000);
    }

    private void key(int code) {
        // Sends a down and an up, as one key press does.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        GameFlow.settle(500);
    }

    private void menuButton(int index) {
        // Opens the menu first, because the buttons are on the bar that slides down.
        game.findViewById(R.id.gripButton).performClick();
        GameFlow.settle(500);
        ((ViewGroup) game.findViewById(R.id.buttonsFlex)).getChildAt(index).performClick();
        GameFlow.settle(1000);
    }

    /** The bar slides down into view when the menu opens. */
    private boolean menuOpen() {
        GameFlow.settle(500);
        // The bar is shifted up while the menu is closed and sits at 0 once it has opened.
        return ((View) game.findViewById(R.id.gripButton).getParent()).getTranslationY() == 0;
    }

    /**
     * The cards bounce over a picture of the table, one step a frame, until a tap; then the finish
     * dialog shows. The main thread is run a task at a time here, as frames would pace it.
     */
    private AlertDialog endTheDance() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Runs at most 100 tasks while waiting for the dance view to become the content's first
        // child.
        for (int i = 0; i < 100 && !"danceWindow".equals(content.getChildAt(0).getContentDescription()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        View dance = content.getChildAt(0);
        assertEquals("danceWindow", dance.getContentDescription());
        // 300 tasks, so the cards have left their home piles before the check below.
        for (int i = 0; i < 300; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        int home = 0;
        for (SolitaireDeckRef deck : game.homeDecks) home += deck._cards.size();
        // Fewer than 52 cards at home proves at least one card moved during the dance.
        assertTrue("no card left its home pile", home < 52);

        // The tap ends the dance and opens the finish dialog.
        dance.performClick();
        GameFlow.settle(500);
        return latestDialog();
    }

    private SolitaireCardRef card(String name) {
        // Matches by the card's text, as in "A♠"; throws if no card matches.
        for (SolitaireCardRef card : game.allCards) {
            if (card.toString().equals(name)) return card;
        }
        throw new AssertionError("no face-up " + name);
    }

    /** Lays a card elsewhere, as a game could have left it. */
    private static void put(SolitaireCardRef card, SolitaireDeckRef deck) {
        card._deckRef.moveCard(card, deck, false);
    }

    // --- what a person sees ---

    private SolitaireDeckRef pile(int i) {
        // Index 0 is the one-card pile and index 6 the seven-card pile.
        return game.dealtDecks[i];
    }

    private static String cards(SolitaireDeckRef deck) {
        return deck._cards.toString();
    }

    private String table() {
        StringBuilder table = new StringBuilder();
        // One line per deck, so two equal strings mean the same cards in the same places.
        for (SolitaireDeckRef deck : game._allDecks) table.append(deck._cards).append('\n');
        return table.toString();
    }

    private String label(int id) {
        return ReflectionHelpers.getField(game.findViewById(id), "mText");
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // A dialog that has been closed stays the latest one, so it must also still be showing.
        assertTrue("dialog not showing", dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent startedNext() {
        // Each call takes the next intent off the queue, so two calls in a row return different
        // starts.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), startedNext().getComponent().getClassName());
    }

    private String getString(int id) {
        return game.getString(id);
    }

    private static ShadowSoundPool sounds() {
        // Follows the private fields from the sound manager down to its SoundPool, whose shadow
        // records which sounds played.
        Object manager = ReflectionHelpers.getStaticField(SoundManager.class, "soundManager");
        Object handler = ReflectionHelpers.getField(manager, "soundHandler");
        return shadowOf((SoundPool) ReflectionHelpers.getField(handler, "soundPool"));
    }

    private static void pref(String key, String value) {
        // commit() writes at once, so an activity started right after reads the new value.
        CardGameApplication.getAppPrefsEditor().putString(key, value).commit();
    }

    private static void pref(String key, boolean value) {
        CardGameApplication.getAppPrefsEditor().putBoolean(key, value).commit();
    }
}
