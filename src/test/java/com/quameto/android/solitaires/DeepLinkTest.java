/*
 * Feeds the start screen the links a browser would hand over and checks which activity it opens
 * for each path. Each test first confirms that the link resolves to the start screen and nothing
 * else, then starts that screen through GameFlow and takes the next activity it started.
 * Preferences are static and are cleared before each test so that earlier choices cannot change
 * the outcome. The game link test also checks that a recreated screen does not follow the link a
 * second time.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {
    @Before
    public void noPreferences() {
        // The globals have to exist before the preference editor is asked for.
        CardGameApplication.ensureGlobalsInitialized(RuntimeEnvironment.getApplication());
        CardGameApplication.getAppPrefsEditor().clear().commit();
    }

    private ActivityController<StartupV2> screen;

    /** What the start screen opens for a link a browser hands over. */
    private Intent opened(String action) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/queenie/" + action))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        // Exactly one handler, and it is the start screen, so the manifest's filter is what routes
        // this link.
        assertEquals(1, handlers.size());
        assertEquals(StartupV2.class.getName(), handlers.get(0).activityInfo.name);
        // Kept in a field so that a test can recreate the same screen afterwards.
        screen = GameFlow.startScreen(link);
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    @Test
    public void optionsLinkOpensTheSettings() {
        assertEquals(SettingsActivityV2.class.getName(), opened("options").getComponent().getClassName());
    }

    @Test
    public void gameLinkOpensTheGameOnce() {
        Intent game = opened("game");
        assertEquals(QueenieGame.class.getName(), game.getComponent().getClassName());
        assertFalse(game.getBooleanExtra("NewGameDialogRequest", false));

        // the screen recreated, as on a rotation, doesn't follow the link again
        screen.recreate();
        // A full second gives any delayed start time to run before the check that nothing was
        // started.
        GameFlow.settle(1000);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void newGameLinkOpensTheGameAskingForANewDeal() {
        Intent game = opened("new_game");
        assertEquals(QueenieGame.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("NewGameDialogRequest", false));
    }

    @Test
    public void helpLinkOpensTheRules() {
        Intent help = opened("help");
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/ENG/index.htm", help.getStringExtra("url"));
    }
}
