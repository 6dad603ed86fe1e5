package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {
    @Before
    public void noPreferences() {
        CardGameApplication.ensureGlobalsInitialized(RuntimeEnvironment.getApplication());
        CardGameApplication.getAppPrefsEditor().clear().commit();
    }

    /** What the start screen opens for a link a browser hands over. */
    private static Intent opened(String action) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgames.example/queenie/" + action))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, handlers.size());
        assertEquals(StartupV2.class.getName(), handlers.get(0).activityInfo.name);
        StartupV2 screen = StartScreenTest.start(link);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void optionsLinkOpensTheSettings() {
        assertEquals(SettingsActivityV2.class.getName(), opened("options").getComponent().getClassName());
    }

    @Test
    public void gameLinkOpensTheGame() {
        Intent game = opened("game");
        assertEquals(QueenieGame.class.getName(), game.getComponent().getClassName());
        assertFalse(game.getBooleanExtra("NewGameDialogRequest", false));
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
