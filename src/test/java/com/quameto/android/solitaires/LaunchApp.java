/*
 * Runs the app end to end for a person and saves what each screen shows. It launches whatever the
 * manifest names as launcher, presses Play and builds the game activity from the intent the start
 * screen sent. When the game asks for a new deal, it answers the new-game screen as the system
 * would: it pauses the game, delivers the result and resumes it. Each screen is drawn to a PNG
 * under target/screenshots, and OwnServer runs for the whole test.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.stubserver.OwnServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app for a person (the README's start command): launches the manifest's launcher
 * activity under Robolectric and saves what the screen shows as PNGs under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /** The stand-in for the game's own servers runs while the app does. */
    @Before
    public void startOwnServer() throws Exception {
        // Started before the app launches, so its first requests find a server.
        OwnServer.start();
    }

    @After
    public void stopOwnServer() {
        // Stopped after each test, so no server is left running for the next class.
        OwnServer.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // Loaded by name, so the test follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();
        GameFlow.settle(2000);
        // The start screen inflates its layout on a worker thread, which a loaded machine slows.
        for (int i = 0; i < 100 && start.findViewById(R.id.playButton) == null; i++) GameFlow.settle(100);
        screenshot(start, "start.png");

        start.findViewById(R.id.playButton).performClick();
        // Runs the main-looper work the click posted, so the started intent has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(start).getNextStartedActivity();
        assertNotNull("Play started nothing", play);
        Class<? extends Activity> game = (Class<? extends Activity>) Class.forName(play.getComponent().getClassName());
        ActivityController<? extends Activity> table = Robolectric.buildActivity(game, play).setup();
        GameFlow.settle(1500);
        // A first start has no game in progress: the game asks for a new deal.
        Intent ask = shadowOf(table.get()).getNextStartedActivity();
        // Null when the game had nothing to ask, and then the table is shot as it is.
        if (ask != null) {
            // Paused as it would be under another activity, so that resume below runs the result
            // handling as it does on a device.
            table.pause();
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(ask.getComponent().getClassName());
            Activity newGame = Robolectric.buildActivity(screen, ask).setup().get();
            screenshot(newGame, "newgame.png");
            newGame.findViewById(R.id.newDealButton).performClick();
            shadowOf(table.get()).receiveResult(ask, shadowOf(newGame).getResultCode(), shadowOf(newGame).getResultIntent());
            table.resume();
            GameFlow.settle(1500);
        }
        screenshot(table.get(), "game.png");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the tests run in; mkdirs returning false
        // for an existing directory is harmless.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name);
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the assertion fails the test
            // if encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
