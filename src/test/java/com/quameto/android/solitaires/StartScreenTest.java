/*
 * Tests the start screen and what it leads to under Robolectric, in a fixed 360 by 640 dp xhdpi
 * configuration: its layout order, the version long-press that copies the device id, the legacy
 * layout's link buttons, the dialog shown without the internet permission, the help browser, and
 * whether the start screen finishes when the game it launched hides it. Preferences are cleared
 * before each test. startScreen and start are shared helpers that settle before returning.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.quameto.android.solitaire.queenie.R;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed size and density keep the pixel edge comparisons below the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenTest {
    /**
     * Expected both as the help intent's url extra and as the URL the WebView loads.
     */
    private static final String HELP = "file:///android_asset/ENG/index.htm";

    @Before
    public void noPreferences() {
        // Globals are set up before the preferences editor is used, then every preference is
        // cleared and committed at once.
        CardGameApplication.ensureGlobalsInitialized(RuntimeEnvironment.getApplication());
        CardGameApplication.getAppPrefsEditor().clear().commit();
    }

    /** The start screen as the launcher (or the given intent) starts it, once its layout is in. */
    static ActivityController<StartupV2> startScreen(Intent intent) {
        ActivityController<StartupV2> screen = GameFlow.startScreen(intent);
        GameFlow.settle(500);
        return screen;
    }

    static StartupV2 start(Intent intent) {
        return startScreen(intent).get();
    }

    @Test
    public void startScreenShowsTitleVersionLogoAndButtonsInOrderAndCopiesTheDeviceId() {
        StartupV2 screen = start(null);

        TextView title = screen.findViewById(R.id.logoText);
        assertEquals("QUEENIE\nQueenie Solitaire", title.getText().toString());
        View logo = screen.findViewById(R.id.gameLogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The logo must end unscaled and unrotated.
        assertEquals(1f, logo.getScaleX(), 0.001f);
        assertEquals(0f, logo.getRotation(), 0.001f);
        for (int id : new int[] {R.id.playButton, R.id.helpButton, R.id.optionsButton,
                R.id.gplusButton, R.id.achievementsButton, R.id.leaderboardsButton}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Top to bottom, nothing overlaps: Play Games buttons, logo, title, table, Play/Help/Options, version.
        int[] column = {R.id.gplusButton, R.id.gameLogo, R.id.logoText, R.id.startupDashboard,
                R.id.playButton, R.id.versionText};
        // Compares each consecutive pair: the earlier view's bottom must not pass the next view's
        // top, so touching edges pass.
        for (int i = 1; i < column.length; i++) {
            assertTrue(screen.findViewById(column[i - 1]).getBottom() <= screen.findViewById(column[i]).getTop());
        }
        // The version text must end within the root's height.
        assertTrue(screen.findViewById(R.id.versionText).getBottom() <= screen.findViewById(R.id.startupRoot).getHeight());

        TextView version = screen.findViewById(R.id.versionText);
        assertEquals("5.1.1958", version.getText().toString());
        // Long-pressing the version puts a clip starting with "DeviceID: " on the clipboard and
        // shows the copied toast.
        version.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("DeviceID: "));
        assertEquals(screen.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyScreenSendsFacebookTwitterAndMoreAppsToTheirPages() {
        // legacyStartupV4 set to "1" selects the legacy layout, where logoText is an ImageView.
        CardGameApplication.getAppPrefsEditor().putString("legacyStartupV4", "1").commit();
        StartupV2 screen = start(null);
        assertTrue(screen.findViewById(R.id.logoText) instanceof android.widget.ImageView);

        // Each link button must fire an ACTION_VIEW intent; viewedAfterClick returns its data
        // string.
        assertEquals("http://ext.vendor.example/facebook?id=com.quameto.android.solitaire.queenie",
                viewedAfterClick(screen, R.id.facebookFrame));
        assertEquals("http://ext.vendor.example/twitter?id=com.quameto.android.solitaire.queenie",
                viewedAfterClick(screen, R.id.twitterFrame));
        assertEquals("market://dev?id=DEVELOPER_ID", viewedAfterClick(screen, R.id.quametoAppsButton));
    }

    @Test
    public void withoutTheInternetPermissionDialog302EndsTheStartScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Leaving only ACCESS_NETWORK_STATE in the requested permissions takes INTERNET out of the
        // package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.ACCESS_NETWORK_STATE};
        StartupV2 screen = start(null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog must finish the start screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpButtonOpensTheRulesPageAndBackAndUpWalkBack() throws Exception {
        StartupV2 screen = start(null);
        screen.findViewById(R.id.helpButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HELP, intent.getStringExtra("url"));
        // Reads the asset itself to check the page the URL points to holds the rules text.
        try (InputStream page = screen.getAssets().open("ENG/index.htm")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Seven tableau piles"));
        }

        // Robolectric does not run the started intent, so the help browser is built from it here.
        Browser help = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertEquals(screen.getString(R.string.helpBut), help.getTitle().toString());
        WebView web = help.findViewById(R.id.view);
        assertEquals(HELP, shadowOf(web).getLastLoadedUrl());
        // A link followed inside the page.
        shadowOf(web).pushEntryToHistory(HELP);
        shadowOf(web).pushEntryToHistory(HELP + "#scoring");
        // With two history entries, back must go back once in the WebView and keep the activity;
        // the home item then finishes it.
        help.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(help.isFinishing());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void withFullExitTheStartScreenEndsWhenTheGameItStartedHidesIt() {
        // Without fullExit the start screen outlives being stopped after launching the game; with
        // fullExit true it must be finishing.
        assertFalse(playThenHide().isFinishing());

        CardGameApplication.getAppPrefsEditor().putBoolean("fullExit", true).commit();
        assertTrue(playThenHide().isFinishing());
    }

    private static StartupV2 playThenHide() {
        ActivityController<StartupV2> screen = startScreen(null);
        // Play must launch QueenieGame; the start screen is then paused and stopped, as when the
        // game covers it.
        screen.get().findViewById(R.id.playButton).performClick();
        GameFlow.settle(100);
        assertEquals(QueenieGame.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        return screen.pause().stop().get();
    }

    /**
     * A click that starts no activity leaves a null intent, so the test fails there.
     */
    private static String viewedAfterClick(StartupV2 screen, int id) {
        screen.findViewById(id).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
