package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.quameto.android.solitaire.queenie.R;
import java.time.Duration;
import org.robolectric.Robolectric;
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

    /** Starts the app at its launcher and presses Play; returns the game the start screen started. */
    QueenieGame play() {
        startup = Robolectric.buildActivity(StartupV2.class).setup();
        settle(1000);
        // The start screen inflates off the main thread, which can take longer once the sandbox is warm.
        for (int i = 0; i < 100 && startup.get().findViewById(R.id.playButton) == null; i++) settle(100);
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
}
