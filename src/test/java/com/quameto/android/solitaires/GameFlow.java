package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import com.quameto.android.solitaire.queenie.R;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a person does: the start screen, Play, the new-game screen and the table. */
class GameFlow {
    ActivityController<StartupV2> startup;
    ActivityController<QueenieGame> game;
    /** The intent the game started last, which its result answers. */
    Intent request;

    /** Lets the main looper and the app's worker threads run for the given time. */
    static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The start screen as the launcher (or the given intent) starts it, once its layout is in. */
    static ActivityController<StartupV2> startScreen(Intent intent) {
        ActivityController<StartupV2> screen = Robolectric.buildActivity(StartupV2.class, intent).setup();
        settle(1000);
        // The start screen inflates its layout on a worker thread, which a loaded machine slows.
        for (int i = 0; i < 100 && screen.get().findViewById(R.id.playButton) == null; i++) settle(100);
        return screen;
    }

    /** Options on the start screen, then a tap on the settings header with this title. */
    static SettingsActivityV2 openSettingsHeader(StartupV2 startup, int titleRes) {
        startup.findViewById(R.id.optionsButton).performClick();
        settle(200);
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class,
                shadowOf(startup).getNextStartedActivityForResult().intent).setup().get();
        settle(300);
        tapHeader(settings, titleRes);
        return settings;
    }

    /** The position of the settings header with this title in the list, or -1. */
    static int headerPosition(PreferenceActivity settings, int titleRes) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((PreferenceActivity.Header) list.getItemAtPosition(i)).titleRes == titleRes) return i;
        }
        return -1;
    }

    /** A tap on the settings header with this title. */
    static void tapHeader(PreferenceActivity settings, int titleRes) {
        int i = headerPosition(settings, titleRes);
        assertTrue("no header " + RuntimeEnvironment.getApplication().getString(titleRes), i >= 0);
        ListView list = settings.getListView();
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        settle(500);
    }

    /** Starts the app at its launcher and presses Play; returns the game the start screen started. */
    QueenieGame play() {
        startup = startScreen(null);
        startup.get().findViewById(R.id.playButton).performClick();
        settle(200);
        Intent intent = shadowOf(startup.get()).getNextStartedActivity();
        assertNotNull("Play started nothing", intent);
        assertEquals(QueenieGame.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(QueenieGame.class, intent).setup();
        settle(1500);
        return game.get();
    }

    /** Starts the app and deals a new game through the new-game screen the game opens. */
    QueenieGame playNewDeal() {
        play();
        answerNewGameScreen(R.id.newDealButton);
        return game.get();
    }

    /** Puts all cards but K♥ home, as late in a game, and double-taps K♥ from the first pile. */
    void winWithTheLastKing() {
        QueenieGame game = this.game.get();
        for (SolitaireCardRef card : game.allCards) {
            boolean last = card._suit == 2 && card._value == 12;
            if (!last) card._deckRef.moveCard(card, game.homeDecks[card._suit], false);
        }
        for (SolitaireCardRef card : game.allCards) {
            if (card._suit == 2 && card._value == 12) card._deckRef.moveCard(card, game.dealtDecks[0], false);
        }
        for (SolitaireCardRef card : game.allCards) card.setFacedUp(true, false);
        for (SolitaireDeckRef deck : game._allDecks) deck.lineUpCards();
        settle(500);
        AbsoluteLayout.LayoutParams king = game.dealtDecks[0].getTopCard().getScreenPosition();
        for (int i = 0; i < 2; i++) {
            touch(game, MotionEvent.ACTION_DOWN, king.x + 10, king.y + 10);
            touch(game, MotionEvent.ACTION_UP, king.x + 10, king.y + 10);
        }
    }

    /** A finger's event at this point of the activity's window. */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The new-game screen the game has started, built as the system would. */
    ActivityController<NewGameV3Dialog> openedNewGameScreen() {
        request = shadowOf(game.get()).getNextStartedActivity();
        assertNotNull("no new-game screen", request);
        assertEquals(NewGameV3Dialog.class.getName(), request.getComponent().getClassName());
        game.pause();
        return Robolectric.buildActivity(NewGameV3Dialog.class, request).setup();
    }

    /** Presses a button of the new-game screen the game opened and hands its result back. */
    void answerNewGameScreen(int buttonId) {
        ActivityController<NewGameV3Dialog> dialog = openedNewGameScreen();
        dialog.get().findViewById(buttonId).performClick();
        returnResult(dialog.get());
    }

    /** Hands a finished activity's result to the game, which then resumes. */
    void returnResult(Activity finished) {
        shadowOf(game.get()).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        game.resume();
        settle(1500);
    }

    /**
     * Statics outlive a test in one JVM: points the app's preferences at this test's application,
     * forgets the game of an earlier test and FileProvider's roots in an earlier test's storage.
     */
    static void freshState() throws Exception {
        CardGameApplication.getAppPrefs();
        Object lazy = Class.forName(CardGameApplication.class.getName() + "$SolitaireLazyPrefs").getEnumConstants()[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        set(lazy, "appPrefs", new CardGameApplication.SolitairePreferences(prefs));
        set(lazy, "appPrefsEditor", prefs.edit());
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        ((java.util.Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        D.GOOGLE_IAP = true;
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }
}
