/*
 * Drives SettingsActivityV2 as started from the start screen's Options button or from the game
 * menu's fourth button. The tests check headers, renamed keys, settings reaching a running game,
 * toasts, backup and restore through the document picker, reset to defaults and the high-score
 * table. open() builds the settings activity from the intent the caller started and keeps it in
 * settings; tapHeader, tapPreference and shown() then work on whichever fragment is on screen.
 * answerPicker plays the system picker by returning a FileProvider uri for a file on external
 * storage. After each test the game state is set to not initialised so no game carries over.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import com.quameto.android.solitaire.queenie.R;
import com.talsaVik.skulist.AcquireFragment;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, as the start screen's Options and the game menu's Settings button open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Controller of the settings activity that open() built last; it is null until a test opens
     * one, and the helpers below read it.
     */
    private ActivityController<SettingsActivityV2> settings;

    @Before
    public void freshState() throws Exception {
        GameFlow.freshState();
    }

    /** Leaves no game in progress behind for the tests that follow. */
    @After
    public void noGameInProgress() {
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
    }

    @Test
    public void optionsListsTheHeadersAndEachOpensItsScreen() {
        openFromStartScreen();
        // Nine headers: the five preference screens checked in the loop, plus statistics, shop,
        // privacy and contact.
        assertEquals(9, settings.get().getListView().getCount());

        String[] screens = {"automationType", "queenieborderColor", "powSave", "backup", "legacyStartupV4"};
        int[] titles = {R.string.pref_gameplay, R.string.pref_appearance, R.string.pref_other, R.string.pref_backup,
                R.string.pref_advanced};
        // screens[i] pairs with titles[i]: each header must show a SettingsFragment holding that
        // key, and back returns to the header list.
        for (int i = 0; i < titles.length; i++) {
            tapHeader(titles[i]);
            assertNotNull(screens[i], ((SettingsFragment) shown()).findPreference(screens[i]));
            back();
        }
        tapHeader(R.string.statistic);
        assertTrue(shown() instanceof HighScoreTableFragment);
        back();
        tapHeader(R.string.pref_shop);
        assertTrue(shown() instanceof AcquireFragment);
        back();
        // Privacy and Contact start activities of their own instead of a fragment, so no back
        // follows them.
        tapHeader(R.string.pref_privacy);
        assertStarted(ConsentRequestActivity.class);
        tapHeader(R.string.pref_ContactUs);
        assertStarted(ContactUsActivity.class);
    }

    @Test
    public void withoutInAppPurchasesTheShopHeaderIsDropped() {
        // With the flag off before the screen opens, only the shop goes: 9 headers become 8 and
        // its position is -1.
        D.GOOGLE_IAP = false;
        openFromStartScreen();
        assertEquals(8, settings.get().getListView().getCount());
        assertEquals(-1, GameFlow.headerPosition(settings.get(), R.string.pref_shop));
    }

    @Test
    public void keysFromTheXmlAreRenamedForThisGame() {
        openFromStartScreen();
        tapHeader(R.string.pref_appearance);
        SettingsFragment screen = (SettingsFragment) shown();
        // __allX becomes queenieX; the card-size key follows the screen's orientation
        for (String key : new String[]{"queeniebackGroundColor", "queenieborderColor", "queeniestatusLineColor",
                "queenieleftHanded", "queeniescreenOrientation", "cardsVCorrection", "statusLine"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // Neither the unrenamed __all key nor the other orientation's card-size key is left in the
        // screen.
        assertNull(screen.findPreference("__allborderColor"));
        assertNull(screen.findPreference("cardsCorrection"));
        // with a picture as background, its colour is hidden
        assertFalse(screen.findPreference("queeniebackGroundColor").isVisible());
    }

    @Test
    public void aSettingChangedFromTheGameMenuReachesTheGame() {
        GameFlow flow = new GameFlow();
        QueenieGame game = flow.playNewDeal();
        // Masks out KEEP_SCREEN_ON so other window flags do not matter; it starts clear.
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        openFromGameMenu(flow);
        tapHeader(R.string.pref_other);
        // Tapping the noDim row stores true in the app preferences.
        tapPreference("noDim");
        assertTrue(CardGameApplication.getAppPrefs().getBoolean("noDim", false));
        // Settings is destroyed and the game resumed before the window flag is checked again.
        backToGame(flow);

        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aColourPickedOnTheWheelColoursTheStatusLine() {
        GameFlow flow = new GameFlow();
        QueenieGame game = flow.playNewDeal();
        // A new game's status line colour before any change.
        assertEquals(0xFFFFF000, game._scoreColor);

        openFromGameMenu(flow);
        tapHeader(R.string.pref_appearance);
        tapPreference("queeniestatusLineColor");
        // Finds the colour dialog by the tag the preference fragment gives its dialogs.
        DialogFragment dialog = (DialogFragment) settings.get().getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // The wheel is the first child of the ring frame.
        View wheel = ((FrameLayout) dialog.getDialog().findViewById(R.id.ring)).getChildAt(0);
        // the right edge of the ring is the wheel's first colour, green
        touch(wheel, wheel.getWidth() - 2, wheel.getHeight() / 2f);
        dialog.getDialog().findViewById(R.id.ok).performClick();
        GameFlow.settle(300);
        assertEquals(0xFF00FF00, CardGameApplication.getAppPrefs().getInt("queeniestatusLineColor", 0));
        backToGame(flow);

        // The running game now uses the picked green.
        assertEquals(0xFF00FF00, game._scoreColor);

        // black, at no brightness, comes back from OK as black and not as no colour at all
        CardGameApplication.getAppPrefsEditor().putInt("queeniestatusLineColor", Color.BLACK).commit();
        openFromGameMenu(flow);
        tapHeader(R.string.pref_appearance);
        tapPreference("queeniestatusLineColor");
        dialog = (DialogFragment) settings.get().getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // Pressing OK without touching the wheel must leave the stored black as it is.
        dialog.getDialog().findViewById(R.id.ok).performClick();
        GameFlow.settle(300);
        assertEquals(Color.BLACK, CardGameApplication.getAppPrefs().getInt("queeniestatusLineColor", 0));
    }

    @Test
    public void changingTimedGameSaysItAppliesNextGame() {
        openFromStartScreen();
        tapHeader(R.string.pref_gameplay);
        tapPreference("queenietimedGame");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cantApply), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerSaveDisablesTheScreenAndSoundSettings() {
        openFromStartScreen();
        tapHeader(R.string.pref_other);
        // Switching power save on disables the sound row and puts the disabled-by-power-save text
        // in its summary.
        tapPreference("powSave");
        Preference sound = ((SettingsFragment) shown()).findPreference("soundOn");
        assertFalse(sound.isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_disabledByPowerSave), sound.getSummary());
    }

    @Test
    public void aBackupIsReadBackByRestore() {
        SharedPreferences prefs = CardGameApplication.getAppPrefs().getRawPrefs();
        prefs.edit().putBoolean("noDim", true).commit();
        openFromStartScreen();
        tapHeader(R.string.pref_backup);

        // Backup starts CREATE_DOCUMENT with queenie.prf as suggested title; the picker returns a
        // file of that name and the screen reports success.
        tapPreference("backup");
        Intent create = answerPicker(Intent.ACTION_CREATE_DOCUMENT, "queenie.prf");
        assertEquals("queenie.prf", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BackedUpOK), ShadowToast.getTextOfLatestToast());

        // noDim is flipped after the backup so the restore has something to bring back; it must be
        // true again afterwards.
        prefs.edit().putBoolean("noDim", false).commit();
        tapPreference("restore");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, "queenie.prf");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RestoredOK), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("noDim", false));
    }

    @Test
    public void restoreRefusesAFileOfAnotherName() {
        SharedPreferences prefs = CardGameApplication.getAppPrefs().getRawPrefs();
        openFromStartScreen();
        tapHeader(R.string.pref_backup);
        tapPreference("backup");
        // The backup is written under another name; noDim is set afterwards, so staying true
        // proves the restore read nothing.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, "settings.bin");
        prefs.edit().putBoolean("noDim", true).commit();

        tapPreference("restore");
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, "settings.bin");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrongFileSelected), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("noDim", false));
    }

    @Test
    @SuppressWarnings("removal")
    public void resetToDefaultsClearsEverythingAndRestartsAtTheStartScreen() throws Exception {
        CardGameApplication.getAppPrefs().getRawPrefs().edit().putBoolean("noDim", true).commit();
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queeniecustomBack.png");
        // createNewFile must return true, so the file did not exist before and its removal is the
        // reset's doing.
        assertTrue(saved.createNewFile());
        openFromStartScreen();
        tapHeader(R.string.pref_backup);
        tapPreference("defaults");

        // the app ends its process after the restart: the test stops it there
        SecurityException exit = new SecurityException("exit");
        // The manager allows every permission and throws only on exit, so the app's process end
        // stops the click instead of the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw exit;
            }
        });
        // If the click path exits, the exception caught must be exactly ours; if it does not exit,
        // the asserts still run, and the manager is removed either way.
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            GameFlow.settle(100);
        } catch (SecurityException e) {
            assertTrue(e == exit);
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(CardGameApplication.getAppPrefs().contains("noDim"));
        assertFalse(saved.exists());
        // The reset also starts StartupV2 in a new task.
        Intent restart = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(StartupV2.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void highScoresShowTheRecordsAndResetClearsThem() {
        // Seeds counts and one timed score for the table to show.
        CardGameApplication.getAppPrefs().getRawPrefs().edit()
                .putInt("queeniePlayed", 5).putInt("queenieWon", 2).putInt("queenieHiScoreStandardBy1Timed", 1234).commit();
        openFromStartScreen();
        tapHeader(R.string.statistic);
        // The table shows the seeded 1234 as text.
        assertNotNull(withText(shown().getView(), "1234"));

        withText(shown().getView(), RuntimeEnvironment.getApplication().getString(R.string.pref_ResetSt)).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameFlow.settle(500);
        assertFalse(CardGameApplication.getAppPrefs().contains("queenieHiScoreStandardBy1Timed"));
        assertFalse(CardGameApplication.getAppPrefs().contains("queeniePlayed"));
        // With everything cleared, the no-records toast follows the confirmation.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.norecords), ShadowToast.getTextOfLatestToast());
    }

    // --- helpers: what a person does on these screens ---

    private void openFromStartScreen() {
        ActivityController<StartupV2> startup = GameFlow.startScreen(null);
        // Options starts settings for result under request code 517; open() then builds it from
        // that very intent.
        startup.get().findViewById(R.id.optionsButton).performClick();
        GameFlow.settle(200);
        IntentForResult started = shadowOf(startup.get()).getNextStartedActivityForResult();
        assertEquals(517, started.requestCode);
        open(started.intent);
    }

    /** Opens the game menu's fourth button, Settings. */
    private void openFromGameMenu(GameFlow flow) {
        // The game menu's buttons sit in buttonsFlex; the long settle lets the click's work run
        // before the start is checked.
        ViewGroup buttons = flow.game.get().findViewById(R.id.buttonsFlex);
        buttons.getChildAt(3).performClick();
        GameFlow.settle(1000);
        IntentForResult started = shadowOf(flow.game.get()).getNextStartedActivityForResult();
        assertNotNull("Settings started nothing", started);
        assertEquals(15083, started.requestCode);
        // The game is paused before settings opens, so backToGame can resume it.
        flow.game.pause();
        open(started.intent);
    }

    private void open(Intent intent) {
        // Checks the target class, then builds the activity from the same intent so its extras
        // reach it.
        assertEquals(SettingsActivityV2.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup();
        GameFlow.settle(300);
    }

    private void backToGame(GameFlow flow) {
        // Settings is fully torn down before the game is resumed, then the game gets 1500 ms to
        // settle.
        settings.pause().stop().destroy();
        flow.game.resume();
        GameFlow.settle(1500);
    }

    private void tapHeader(int titleRes) {
        GameFlow.tapHeader(settings.get(), titleRes);
    }

    private void back() {
        // Back from a header's screen returns to the header list.
        settings.get().onBackPressed();
        GameFlow.settle(300);
    }

    private Fragment shown() {
        // Skips dialog fragments, so an open preference dialog does not hide the screen
        // underneath; null if nothing else is shown.
        for (Fragment f : settings.get().getFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment)) return f;
        }
        return null;
    }

    private void assertStarted(Class<? extends Activity> activity) {
        // Privacy and Contact are started plainly, not for result, so this reads the plain started
        // queue.
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertNotNull(activity.getSimpleName() + " not started", started);
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    /** Taps the row of the preference with this key in the shown settings screen. */
    private void tapPreference(String key) {
        SettingsFragment screen = (SettingsFragment) shown();
        Preference preference = screen.findPreference(key);
        RecyclerView list = screen.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        // RecyclerView creates holders only for rows in view: scrolling and settling first keeps
        // findViewHolderForAdapterPosition from returning null for a row off screen.
        list.scrollToPosition(position);
        GameFlow.settle(200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        GameFlow.settle(500);
    }

    /** The system's document picker: answers the request the screen started with a file of that name. */
    private Intent answerPicker(String action, String fileName) {
        Activity activity = settings.get();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", started);
        assertEquals(action, started.intent.getAction());
        // Backup and restore build the same path from the same name, so a restore reads the file a
        // backup wrote.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Solitaire_Backups"), fileName);
        file.getParentFile().mkdirs();
        // The uri comes from the app's FileProvider authority, as the picker's result data.
        Uri uri = FileProvider.getUriForFile(activity, "com.quameto.android.solitaire.queenie.fileprovider", file);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        GameFlow.settle(500);
        // Returns the started intent so callers can check its extras, such as the suggested title.
        return started.intent;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatched to the view itself rather than the activity, so x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view in this tree that shows exactly this text. */
    private static TextView withText(View view, String text) {
        // contentEquals compares the shown CharSequence as it is, so styled text matches too; only
        // TextViews are returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
