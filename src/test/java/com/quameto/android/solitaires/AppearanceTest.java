/*
 * Drives the appearance settings through the screens a player uses (game menu or start screen, the
 * Appearance header, preference rows and spinners, the card-set and card-back grids, the photo
 * picker and the crop), then checks the files written to app storage and what the game draws once
 * the settings return. Each screen is built with a Robolectric controller from the intent the
 * previous screen started, and GameFlow.settle gives posted work and background threads time to
 * finish before anything is asserted. The settings field is set by open() and must be set before
 * any helper that reads it. freshState resets static state a test could inherit, and
 * noGameInProgress clears the game state afterwards.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.crop.CropImage;
import com.squareup.picasso.PicassoProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Card sets, card backs and the table background, chosen in the appearance settings. On this
 * landscape tablet the cards are 250x375, so a set is cut into four sheets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
public class AppearanceTest {
    /**
     * Plays deals and holds the game controller and its request intent, which openFromGameMenu and
     * backToGame read and set.
     */
    private final GameFlow flow = new GameFlow();
    /**
     * Set by open(); tapHeader, tapPreference, pickFromSpinner, started, answerPhotoPicker,
     * finishCrop and backToGame all read it, so a test must open the settings first.
     */
    private ActivityController<SettingsActivityV2> settings;

    @Before
    public void freshState() throws Exception {
        GameFlow.freshState();
        // -1 clears any card set an earlier test asked for.
        CardsetProvider.setRequestedCardsetIndex(-1);
        // Sets the generator's static in-progress flag to false by reflection, so a flag left set
        // by an earlier test does not carry into this one.
        GameFlow.field(CardsetProvider.CardsetGenerator.class, "generateInProgress").set(null, false);
        // the table keeps the preferences it was first loaded with: point them at this test's
        GameFlow.set(GameFlow.field(MyCoordinatorLayout.class, "prefs").get(null), "prefs",
                CardGameApplication.getAppPrefs().getRawPrefs());
        // the system creates the manifest's providers when the app starts
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quameto.android.solitaire.queenie.com.squareup.picasso");
    }

    @After
    public void noGameInProgress() {
        // Marks the statistics not initialized, so the next test does not start with a game
        // counted as in progress.
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
    }

    @Test
    public void aFirstGameCutsItsCardsFromTheBundledSheet() {
        flow.playNewDeal();
        // four ranks, three, four and two: one card a cell, the four suits across
        int[] ranks = {4, 3, 4, 2};
        // Sheet i is four cards wide and ranks[i] cards tall. For example, sheet 0 is 4*250 = 1000
        // by 4*375 = 1500 pixels. The ranks add up to 13, so the four sheets hold the whole set.
        for (int i = 0; i < ranks.length; i++) {
            Bitmap sheet = savedBitmap("cards250x375n-" + i + ".png");
            assertEquals(4 * 250, sheet.getWidth());
            assertEquals(ranks[i] * 375, sheet.getHeight());
        }
        // A fifth sheet would mean the set was cut into more than four.
        assertFalse(file("cards250x375n-4.png").exists());
    }

    @Test
    public void aCardSetPickedInTheGridIsTheOneTheGameDraws() {
        flow.playNewDeal();
        // Kept to show afterwards that the pick really replaced the sheet the game had loaded.
        Bitmap before = CardsParameters.cardsParameters.getSheetByIndex(0);
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        tapPreference("cardset");
        // The cardset row starts the grid from the settings; started() checks the class and builds
        // it from that intent.
        ActivityController<RecyclerCardsetGrid> grid = started(RecyclerCardsetGrid.class);
        GameFlow.settle(1000);
        RecyclerView sets = grid.get().findViewById(R.id.recycler_view);
        // Six sets. With no cardset preference stored yet, the mark is on set 0.
        assertEquals(6, sets.getAdapter().getItemCount());
        assertMarked(sets, 0);

        // The time is taken before the tap, so the wait below can tell the new last sheet from the
        // one playNewDeal saved.
        long tapped = System.currentTimeMillis();
        holder(sets, 5).itemView.performClick();
        // the cut set is saved on a thread of its own, its last sheet last
        for (int i = 0; i < 100 && file("cards250x375n-3.png").lastModified() < tapped; i++) GameFlow.settle(100);
        // A further wait after the last sheet is written, before the grid's mark and the stored
        // index are checked.
        GameFlow.settle(2000);
        assertMarked(sets, 5);
        assertEquals(5, CardGameApplication.getAppPrefs().getInt("cardset", 0));
        // The grid is torn down here because backToGame only ends the settings screen.
        grid.pause().stop().destroy();
        backToGame();

        Bitmap after = CardsParameters.cardsParameters.getSheetByIndex(0);
        assertFalse(after.sameAs(before));
        // The game's sheet 0 now equals the file saved on disk, which differs from the sheet it
        // had before.
        assertTrue(after.sameAs(savedBitmap("cards250x375n-0.png")));
    }

    @Test
    public void aDownloadWhileOfflineEndsInTheErrorAndKeepsTheSet() {
        openFromStartScreen();
        tapHeader(R.string.pref_appearance);
        tapPreference("cardset");
        ActivityController<RecyclerCardsetGrid> grid = started(RecyclerCardsetGrid.class);
        GameFlow.settle(1000);
        RecyclerView sets = grid.get().findViewById(R.id.recycler_view);
        // With no active network and no Wi-Fi or mobile network info, the download screen finds no
        // connection.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        // Tapping set 2 starts a download screen for a result rather than applying the set.
        holder(sets, 2).itemView.performClick();
        GameFlow.settle(500);
        IntentForResult download = shadowOf(grid.get()).getNextStartedActivityForResult();
        assertEquals(15085, download.requestCode);
        // The intent carries the tapped grid position as CARDSET_TYPE.
        assertEquals(2, download.intent.getIntExtra("CARDSET_TYPE", -1));
        // The download screen is built from the grid's intent, as the system would start it.
        ActivityController<DownloadFile> downloading = Robolectric.buildActivity(DownloadFile.class, download.intent).setup();
        GameFlow.settle(300);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.downCardsetError),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // OK on the error dialog makes the download screen finish.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameFlow.settle(300);
        assertTrue(downloading.get().isFinishing());
        // Delivers the download's result code to the grid by hand, which Robolectric does not do
        // on its own.
        shadowOf(grid.get()).receiveResult(download.intent, shadowOf(downloading.get()).getResultCode(), null);
        GameFlow.settle(500);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(downloading.get()).getResultCode());
        // Nothing was saved under cardset, so the offline attempt left the selection unchanged and
        // set 0 stays marked.
        assertFalse(CardGameApplication.getAppPrefs().contains("cardset"));
        assertMarked(sets, 0);
    }

    @Test
    public void aBuiltInBackPickedInTheGridIsDealt() {
        flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        // Spinner item 0 starts the grid of built-in backs.
        pickFromSpinner("cardsBack", 0);
        ActivityController<RecyclerCardBacks> backs = started(RecyclerCardBacks.class);
        GameFlow.settle(2000);
        RecyclerView grid = backs.get().findViewById(R.id.recycler_view);
        // Eleven built-in backs, the same count backIndex searches.
        assertEquals(11, grid.getAdapter().getItemCount());

        // The grid saves the back and finishes in the click itself: no settle comes before the
        // checks.
        holder(grid, 7).itemView.performClick();
        assertTrue(backs.get().isFinishing());
        // The chosen back is stored as its grid position under queeniebackIndex.
        assertEquals(7, CardGameApplication.getAppPrefs().getInt("queeniebackIndex", 0));
        backs.pause().stop().destroy();
        backToGame();

        // The game deals with the rounded form of built-in back 7.
        assertTrue(CardsParameters.cardsParameters.getBackBitmap().sameAs(RoundedBitmap.roundedBitmap.getRoundedBack(7)));
    }

    @Test
    public void randomBacksChangeFromDealToDeal() {
        QueenieGame game = flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        // Spinner item 1 turns random backs on at once and starts no grid.
        pickFromSpinner("cardsBack", 1);
        assertTrue(CardGameApplication.getAppPrefs().getBoolean("rndCardBack", false));
        backToGame();

        // one back of eleven at each deal: five deals all alike would be chance of 1 in 14641
        Set<Integer> dealt = new HashSet<>();
        for (int deal = 0; deal < 5; deal++) {
            // Ends the deal through the game's first button, then asks for a new deal on the
            // new-game screen. backIndex fails the test if a dealt back is not built-in.
            game.onFirstButtonClick(null);
            flow.answerNewGameScreen(R.id.newDealButton);
            dealt.add(backIndex());
        }
        // The set of dealt indexes is the failure message, so a failing run shows which backs came
        // up.
        assertTrue(dealt.toString(), dealt.size() > 1);
    }

    @Test
    public void aPhotoIsCroppedToTheCardSizeForTheBack() throws Exception {
        flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        // Spinner item 2 starts the photo picker for a custom back.
        pickFromSpinner("cardsBack", 2);
        // A 2000x1000 photo is 2:1, not a card's 2:3 shape, so the 250x375 output shows the crop's
        // own sizing.
        answerPhotoPicker(2000, 1000, Color.BLUE);
        Intent crop = finishCrop();

        // asked for at the largest card size of the device, and written at it
        Point card = new Point();
        // Fills the point with the largest card width and height the device uses.
        CardsParameters.cardsParameters.getMaxCardDimensionForDevice(card);
        assertEquals(card.x, crop.getIntExtra("outputX", 0));
        assertEquals(card.y, crop.getIntExtra("outputY", 0));
        Bitmap back = savedBitmap(crop.getStringExtra("output"));
        // The output is a file name in the app's files directory, where savedBitmap looks it up.
        assertEquals("queeniecustomBack.png", crop.getStringExtra("output"));
        assertEquals(card.x, back.getWidth());
        assertEquals(card.y, back.getHeight());
        backToGame();

        Bitmap dealt = CardsParameters.cardsParameters.getBackBitmap();
        // A single-colour photo stays blue wherever it is cut, so the centre pixel shows the game
        // dealt the cropped back.
        assertEquals(Color.BLUE, dealt.getPixel(dealt.getWidth() / 2, dealt.getHeight() / 2));
    }

    @Test
    public void theStaticAndTheLegacyPicturesAreScaledToTheScreenAndDrawn() {
        QueenieGame game = flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        // Spinner item 1 shows a progress dialog with the procbackgr text while the picture is
        // scaled.
        pickFromSpinner("backgrSet", 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.procbackgr),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        GameFlow.settle(2000);
        Bitmap legacy = savedBitmap("customBackground.jpg");
        // 2560x1600 is the 1280x800 dp screen from the test's qualifiers at xhdpi, two pixels per
        // dp.
        assertEquals(2560, legacy.getWidth());
        assertEquals(1600, legacy.getHeight());

        // Item 0 rewrites the same file with a different picture.
        pickFromSpinner("backgrSet", 0);
        GameFlow.settle(2000);
        Bitmap table = savedBitmap("customBackground.jpg");
        assertFalse(table.sameAs(legacy));
        backToGame();

        // Pixel (5, 5) of the drawn table matches the saved file, so the table shows the last
        // picture chosen.
        assertEquals(table.getPixel(5, 5), tablePixel(game));
    }

    @Test
    public void withNoPictureTheTableTakesTheBackgroundColour() {
        QueenieGame game = flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        // Spinner item 2 turns the picture off and shows the background colour preference.
        pickFromSpinner("backgrSet", 2);
        assertFalse(CardGameApplication.getAppPrefs().getBoolean("backgroundOn", true));
        assertTrue(((SettingsFragment) shown()).findPreference("queeniebackGroundColor").isVisible());
        backToGame();

        // The drawn table pixel equals the colour stored under queeniebackGroundColor, compared as
        // ARGB ints.
        assertEquals(CardGameApplication.getAppPrefs().getInt("queeniebackGroundColor", 0), tablePixel(game));
    }

    @Test
    public void aPhotoIsCroppedToTheScreenForTheBackground() throws Exception {
        QueenieGame game = flow.playNewDeal();
        openFromGameMenu();
        tapHeader(R.string.pref_appearance);
        pickFromSpinner("backgrSet", 3);
        // A square photo is cropped to the 2560x1600 screen, checked below.
        answerPhotoPicker(1000, 1000, Color.MAGENTA);
        Intent crop = finishCrop();

        assertEquals("customBackground.jpg", crop.getStringExtra("output"));
        Bitmap background = savedBitmap("customBackground.jpg");
        assertEquals(2560, background.getWidth());
        assertEquals(1600, background.getHeight());
        backToGame();

        assertEquals(background.getPixel(5, 5), tablePixel(game));
    }

    // --- helpers: what a person does and sees on these screens ---

    private static File file(String name) {
        // Resolves a name in the app's private files directory, where the sheets, backs and
        // backgrounds are saved.
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    private static Bitmap savedBitmap(String name) {
        // Checks the file exists first, so a missing file fails with its name rather than with a
        // null bitmap.
        assertTrue(name + " not saved", file(name).exists());
        return BitmapFactory.decodeFile(file(name).getPath());
    }

    /** The screen the settings started, as the system starts it. */
    private <T extends Activity> ActivityController<T> started(Class<T> screen) {
        // Takes the next intent the settings started off Robolectric's queue, so each call sees
        // the next screen started.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView grid, int position) {
        // Scrolls first, because findViewHolderForAdapterPosition returns null for a position that
        // has no bound view.
        grid.scrollToPosition(position);
        GameFlow.settle(200);
        return grid.findViewHolderForAdapterPosition(position);
    }

    /** The grid marks this set, and no other. */
    private static void assertMarked(RecyclerView sets, int marked) {
        // Checks all six sets, so a second mark fails as surely as a missing one; holder scrolls
        // each set into view.
        for (int i = 0; i < 6; i++) {
            RecyclerViewHolders item = (RecyclerViewHolders) holder(sets, i);
            assertEquals("set " + i, i == marked ? View.VISIBLE : View.GONE, item.markImage.getVisibility());
        }
    }

    /** Which of the eleven built-in backs the game deals with. */
    private static int backIndex() {
        Bitmap back = CardsParameters.cardsParameters.getBackBitmap();
        for (int i = 0; i < 11; i++) {
            // Compares pixels with each built-in back in turn. A custom or missing back matches
            // none of them and throws.
            if (back.sameAs(RoundedBitmap.roundedBitmap.getRoundedBack(i))) return i;
        }
        throw new AssertionError("not a built-in back");
    }

    /** The colour the table shows near its top left corner. */
    private static int tablePixel(QueenieGame game) {
        View table = game.rootLayout;
        // The table must already be laid out: createBitmap throws on a width or height of 0.
        Bitmap shot = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
        table.draw(new Canvas(shot));
        // (5, 5) reads the background just inside the corner, away from the table's edge.
        return shot.getPixel(5, 5);
    }

    private void openFromStartScreen() {
        ActivityController<StartupV2> startup = GameFlow.startScreen(null);
        // The options button starts the settings for a result, and open() builds them from that
        // intent.
        startup.get().findViewById(R.id.optionsButton).performClick();
        GameFlow.settle(200);
        open(shadowOf(startup.get()).getNextStartedActivityForResult().intent);
    }

    /** Opens the game menu's fourth button, Settings. */
    private void openFromGameMenu() {
        ViewGroup buttons = flow.game.get().findViewById(R.id.buttonsFlex);
        // Child 3 of the button bar is the fourth button.
        buttons.getChildAt(3).performClick();
        GameFlow.settle(1000);
        IntentForResult started = shadowOf(flow.game.get()).getNextStartedActivityForResult();
        assertNotNull("Settings started nothing", started);
        // Pauses the game as the settings screen would when it covers it.
        flow.game.pause();
        // Stored on flow so that returnResult in backToGame has the request the game made.
        flow.request = started.intent;
        open(started.intent);
    }

    private void open(Intent intent) {
        settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup();
        GameFlow.settle(300);
    }

    /** Leaves the settings with Back: the game gets their result and resumes. */
    private void backToGame() {
        // finish() comes before the lifecycle ends, so the settings hold the result they set.
        settings.get().finish();
        settings.pause().stop().destroy();
        flow.returnResult(settings.get());
        // 1500 ms lets the game take the new appearance before the test reads what it draws.
        GameFlow.settle(1500);
    }

    private void tapHeader(int titleRes) {
        GameFlow.tapHeader(settings.get(), titleRes);
    }

    private Fragment shown() {
        // The first fragment that is not a dialog is the shown settings screen; null if only
        // dialogs are attached.
        for (Fragment f : settings.get().getFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment)) return f;
        }
        return null;
    }

    /** Taps the row of the preference with this key in the shown settings screen; returns the row. */
    private View tapPreference(String key) {
        SettingsFragment screen = (SettingsFragment) shown();
        Preference preference = screen.findPreference(key);
        RecyclerView list = screen.getListView();
        // Finds the row's adapter position, because headers and categories also take rows in the
        // list.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        View row = holder(list, position).itemView;
        row.performClick();
        GameFlow.settle(500);
        return row;
    }

    /**
     * Taps the spinner's row, which opens its drop-down, and then the item at this position. Robolectric
     * doesn't show the drop-down, so the item the spinner's adapter makes for it is shown in a window
     * of its own, as the drop-down would be, and closed as the drop-down closes.
     */
    private void pickFromSpinner(String key, int position) {
        Spinner spinner = tapPreference(key).findViewById(R.id.spinner);
        // The tap must have opened the spinner's popup, or the spinner never reacted.
        assertTrue("no drop-down", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        FrameLayout dropDown = new FrameLayout(settings.get());
        // The adapter makes the item fresh (no view to reuse) inside a parent like the
        // drop-down's.
        View item = spinner.getAdapter().getDropDownView(position, null, dropDown);
        dropDown.addView(item);
        WindowManager windows = settings.get().getWindowManager();
        // The item sits in a real window while it is clicked and is removed again afterwards.
        windows.addView(dropDown, new WindowManager.LayoutParams());
        GameFlow.settle(100);
        item.performClick();
        GameFlow.settle(1000);
        windows.removeView(dropDown);
        // The selection must have moved to the tapped position, or the click never reached the
        // spinner.
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    /** The photo picker the settings started: answers it with a photo of one colour. */
    private void answerPhotoPicker(int width, int height, int colour) throws Exception {
        IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertNotNull("no picker started", picker);
        // The settings must ask for any image through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        // The photo is written as a PNG in the cache directory; the quality argument of 100 does
        // not change PNG output.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is the photo file's URI in the result's data.
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        GameFlow.settle(300);
    }

    /** Runs the crop the settings started and hands its result back; returns the crop's intent. */
    private Intent finishCrop() {
        IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertNotNull("no crop started", started);
        assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<CropImage> crop = Robolectric.buildActivity(CropImage.class, started.intent).setup();
        // Waits up to 50 rounds of 100 ms for the crop to finish itself, because it saves on its
        // own time.
        for (int i = 0; i < 50 && !crop.get().isFinishing(); i++) GameFlow.settle(100);
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        // Hands the crop's result code to the settings with no data intent.
        shadowOf(settings.get()).receiveResult(started.intent, shadowOf(crop.get()).getResultCode(), null);
        GameFlow.settle(300);
        return started.intent;
    }
}
