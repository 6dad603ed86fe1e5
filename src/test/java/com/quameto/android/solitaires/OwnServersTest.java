/*
 * Tests the jobs that talk to the game's servers, with OwnServer answering them and recording what
 * arrives. Each test plays a new deal through the start screen and the new-game screen. It then
 * drives the statistics dialog, the online statistics page, the menu messages or a card-set
 * download, and checks what OwnServer received or what the screen shows. Offline cases stop
 * OwnServer or clear the network info, and send a connectivity broadcast to let the queued records
 * go. Before and after each test the global SolitaireStat is replaced and its stored preferences
 * cleared, and most waits poll a condition rather than sleeping a fixed time.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.stubserver.OwnServer;
import com.squareup.picasso.PicassoProvider;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the game's own servers, against their stand-in OwnServer. */
@RunWith(RobolectricTestRunner.class)
public class OwnServersTest {
    /**
     * One flow per test, holding the start screen, the game and the last request the game made.
     */
    private final GameFlow flow = new GameFlow();

    @Before
    public void startServer() throws Exception {
        // Statistics are reset before the server starts, so nothing left over from an earlier test
        // is sent to it.
        freshStatistics();
        OwnServer.start();
    }

    @After
    public void stopServerAndLeaveAsFound() throws Exception {
        OwnServer.stop();
        // Automation is a stored setting, so it is removed to keep it out of other tests.
        CardGameApplication.getAppPrefsEditor().remove("automationType").commit();
        freshStatistics();
    }

    /**
     * A SolitaireStat as a new process has one. The one of an earlier test in this JVM keeps its
     * deal, its unsent records and a connectivity receiver of an application that is gone.
     */
    private static void freshStatistics() throws Exception {
        // The stat preferences are a static field; clearing them drops the deal and the unsent
        // records an earlier test left.
        Field storage = SolitaireStat.class.getDeclaredField("statPreferences");
        storage.setAccessible(true);
        ((SharedPreferences) storage.get(null)).edit().clear().commit();
        // The globals are held in the first constant of a nested enum, and its solitaireStat field
        // is replaced by a SolitaireStat bound to this test's application.
        Object globals = Class.forName(CardGameApplication.class.getName() + "$SolitaireLazyGlobals").getEnumConstants()[0];
        Field stat = globals.getClass().getDeclaredField("solitaireStat");
        stat.setAccessible(true);
        stat.set(globals, new SolitaireStat((CardGameApplication) RuntimeEnvironment.getApplication()));
    }

    @Test
    public void statisticsShowTheDealsCountsAndReplayASolutionAnotherPlayerSent() throws Exception {
        // automation off (a setting): the stock's deal below then starts no auto move
        CardGameApplication.getAppPrefsEditor().putString("automationType", "autoNone").commit();
        QueenieGame game = playNewDeal();
        // The tap goes through touch dispatch, like a finger; the stock goes from 24 to 17 cards.
        tap(game, game.baseDeck.getTopCard()._imageView);
        GameFlow.settle(1000);
        assertEquals(17, game.baseDeck._cards.size());
        // another player dealt this deal too and won it with these moves
        String deal = "game=queenie&id=other-device&dealby=1&preset=" + game.initialGameState.seed;
        post("stage=deal&" + deal);
        // The solution is this game's own moves, exported and encoded, then URL-encoded for the
        // form body.
        post("stage=win&" + deal + "&moves=1&solution="
                + URLEncoder.encode(game.gameStates.encodeSolution(game.gameStates.exportMoves()), "UTF-8"));
        menuButton(game, R.string.new_g).performClick();
        GameFlow.settle(500);
        // A restart plays the same deal again, so this device's second attempt joins the other
        // device's records.
        flow.answerNewGameScreen(R.id.restartButton);

        menuButton(game, R.string.statistic).performClick();
        GameFlow.settle(1500);
        String text = message(latestDialog());
        // no "*" after the player's rating once the ratings were fetched
        assertTrue(text, text.contains("Attempts: 2\nSolved: 1 (50%)") && text.contains("Your rating: 990")
                && !text.contains("*"));

        // The neutral button replays the sent solution from the deal, so the stock is back at 24;
        // Next applies the stock move (17 left), and Prev undoes it.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        GameFlow.settle(1500);
        assertEquals(24, game.baseDeck._cards.size());
        game.findViewById(com.mopub.mobileads.base.R.id.next).performClick();
        GameFlow.settle(1500);
        assertEquals(17, game.baseDeck._cards.size());
        game.findViewById(com.mopub.mobileads.base.R.id.prev).performClick();
        GameFlow.settle(1500);
        assertEquals(24, game.baseDeck._cards.size());
        // Leaving the replay asks first; the positive button confirms, and normal mode removes the
        // exit button.
        game.findViewById(R.id.exit).performClick();
        GameFlow.settle(500);
        assertEquals(game.getString(R.string.exitReplay), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(1500);
        assertTrue(game.gameStates.isNormalMode());
        assertNull(game.findViewById(R.id.exit));
    }

    @Test
    public void withoutASolutionTheStatisticsSaySoAndRulesOpenHelp() {
        QueenieGame game = playNewDeal();
        menuButton(game, R.string.statistic).performClick();
        GameFlow.settle(1000);
        // With no solution sent for this deal, the neutral button only shows a toast.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        GameFlow.settle(100);
        assertEquals(game.getString(R.string.noSolutionPresent), ShadowToast.getTextOfLatestToast());

        menuButton(game, R.string.statistic).performClick();
        GameFlow.settle(1000);
        // The negative button opens the rules in the Browser activity.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameFlow.settle(100);
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals(Browser.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").endsWith("/index.htm"));
    }

    @Test
    public void aDealRecordWaitsOfflineAndGoesWhenTheConnectionComesBack() throws Exception {
        // With the server down while the deal starts, this device's deal record cannot go and
        // waits.
        OwnServer.stop();
        QueenieGame game = playNewDeal();
        OwnServer.start();
        // The other device's record arrives first, at index 0, so this device's delayed record is
        // expected at index 1.
        post("stage=deal&game=queenie&id=other-device&dealby=1&preset=" + game.initialGameState.seed);
        menuButton(game, R.string.statistic).performClick();
        GameFlow.settle(1000);
        String noStatistics = String.format(game.getString(R.string.nostat), game.initialGameState.seed);
        // The dialog reports that there are no statistics for the deal yet.
        assertTrue(message(latestDialog()).startsWith(noStatistics));

        // Once the broadcast lets the record go, the reply updates the dialog that is already
        // open.
        connectionComesBack();
        Map<String, String> sent = OwnServer.records().get(1);
        assertEquals("deal", sent.get("stage"));
        assertEquals(String.valueOf(game.initialGameState.seed), sent.get("preset"));
        // the open dialog took the reply
        assertTrue(message(latestDialog()).contains("Attempts: 1\nSolved: 0 (0%)"));
    }

    @Test
    public void aDealWonOfflineCountsItsWinOnceBothRecordsHaveGone() throws Exception {
        // Both the deal and the win happen offline, so two records queue: the deal at index 0, the
        // win at index 1.
        OwnServer.stop();
        playNewDeal();
        flow.winWithTheLastKing();
        GameFlow.settle(1000);
        OwnServer.start();
        connectionComesBack();
        assertEquals("win", OwnServer.records().get(1).get("stage"));
        // Read straight from SolitaireStat, since no dialog is open.
        String statistics = CardGameApplication.getSolitaireStat().getStringForDialogs(false);
        assertTrue(statistics, statistics.contains("Attempts: 1\nSolved: 1 (100%)"));
    }

    /**
     * A connected Wi-Fi network in the broadcast is what lets queued records go; the settle gives
     * them time to be sent.
     */
    private static void connectionComesBack() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        GameFlow.settle(1000);
    }

    @Test
    public void theOnlineStatisticsPageShowsThePlayersDeals() {
        QueenieGame game = playNewDeal();
        Browser page = openOnlineStatistics(game);
        // The page's HTML is handed to the WebView through loadDataWithBaseURL, so the last call's
        // data is the page.
        String html = shadowOf((WebView) page.findViewById(R.id.view)).getLastLoadDataWithBaseURL().data;
        // the deal, its cards dealt by, attempts and wins
        assertTrue(html, html.contains("<td>" + game.initialGameState.seed + " / 1</td><td>1</td><td>0</td>"));
    }

    @Test
    public void underTheConsentRestrictionTheOnlinePageIsRefused() {
        QueenieGame game = playNewDeal();
        // Consent is static, so the finally block restores APPROVED even when an assertion fails.
        ConsentRequestActivity.setPrivacyConsentStatus(ConsentRequestActivity.DECLINED);
        ConsentRequestActivity.updatePrivacyConsentFlags();
        try {
            menuButton(game, R.string.online_stats).performClick();
            GameFlow.settle(500);
            assertEquals(game.getString(R.string.action_restricted_short), message(latestDialog()));
            // A refused action starts no page at all.
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            ConsentRequestActivity.setPrivacyConsentStatus(ConsentRequestActivity.APPROVED);
            ConsentRequestActivity.updatePrivacyConsentFlags();
        }
    }

    @Test
    public void messagesShowInTheMenuAndStaySeenOnceDismissed() {
        QueenieGame game = playNewDeal();
        // Waits until the first message has been fetched before opening the menu.
        settleUntil(() -> CommunicationTube.communicationTube.getFirstMessage() != null);
        game.findViewById(R.id.gripButton).performClick();
        GameFlow.settle(1000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.notificationGroup).getVisibility());
        assertTrue(panelText(game).startsWith("Welcome to Queenie!"));

        // Dismissing shows the next message and stores the first one's id as seen.
        game.findViewById(R.id.dismissButton).performClick();
        GameFlow.settle(1000);
        assertEquals("New card sets are in Settings.", panelText(game));
        assertTrue(CardGameApplication.getAppPrefs().getString("notification_seen_ids", "").contains("welcome-1"));
    }

    @Test
    public void aCardSetIsDownloadedAtTheCardSizeAndTheGameDealsWithIt() {
        playNewDeal();
        CardsParameters cards = CardsParameters.cardsParameters;
        // the provider the manifest declares for Picasso, which the system creates at the start
        Robolectric.setupContentProvider(PicassoProvider.class);
        RecyclerCardsetGrid grid = Robolectric.buildActivity(RecyclerCardsetGrid.class).setup().get();
        GameFlow.settle(1000);
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        // The holder at adapter position 2 is the card set this test downloads.
        RecyclerViewHolders sharp = (RecyclerViewHolders) list.findViewHolderForAdapterPosition(2);
        // its preview: the stand-in's plain cards
        settleUntil(() -> sharp.image.getDrawable() != null);
        Bitmap preview = ((BitmapDrawable) sharp.image.getDrawable()).getBitmap();
        // The pixel at a card's centre shows that the preview was drawn from the server's cards at
        // the card size.
        assertEquals(0xFFE3F2FD, preview.getPixel(cards.getCardWidth() / 2, cards.getCardHeight() / 2));

        // Tapping a card set that is not present starts DownloadFile, which this test builds as
        // the system would.
        sharp.itemView.performClick();
        GameFlow.settle(500);
        Intent download = shadowOf(grid).getNextStartedActivity();
        assertEquals(DownloadFile.class.getName(), download.getComponent().getClassName());
        DownloadFile downloading = Robolectric.buildActivity(DownloadFile.class, download).setup().get();
        GameFlow.settle(2000);
        assertTrue(downloading.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(downloading).getResultCode());

        // Pausing and resuming the game makes it pick up the downloaded cards, as the sheet's
        // pixel then shows.
        flow.game.pause().resume();
        GameFlow.settle(1500);
        // the game's cards are the downloaded ones
        assertEquals(0xFFE3F2FD, cards.getSheetByIndex(0).getPixel(cards.getCardWidth() / 2, cards.getCardHeight() / 2));
    }

    // what the code does when the servers fail

    @Test
    public void aServerErrorOnTheOnlinePageShowsItWithTheConnectionHelp() {
        QueenieGame game = playNewDeal();
        // The server answers every request with status 500.
        OwnServer.failStatus = 500;
        Browser page = openOnlineStatistics(game);
        AlertDialog alert = latestDialog();
        assertEquals("Invalid HTTP status: 500\n" + game.getString(R.string.helpAtConnectionError), message(alert));
        // Confirming the error finishes the page.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(100);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aStatisticsReplyOfAnotherContentTypeIsNotTaken() {
        // Set before the deal, so the reply to this deal's record comes back as HTML and is not
        // taken.
        OwnServer.jsonContentType = "text/html";
        QueenieGame game = playNewDeal();
        menuButton(game, R.string.statistic).performClick();
        GameFlow.settle(1000);
        // the deal is still waiting for its reply: no statistics, and why
        assertEquals(String.format(game.getString(R.string.nostat), game.initialGameState.seed)
                + "\nWrong content type: text/html(Code: 2048)", message(latestDialog()));
    }

    @Test
    public void withoutAConnectionACardSetDownloadEndsWithAnError() {
        playNewDeal();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Active, mobile and Wi-Fi info are all cleared, so every network check finds no
        // connection.
        connectivity.setActiveNetworkInfo(null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Asking for card set 3 makes the game start DownloadFile for it.
        CardsetProvider.setRequestedCardsetIndex(3);
        CardsetProvider.updateCurrentCardset(flow.game.get(), null);
        Intent download = shadowOf(flow.game.get()).getNextStartedActivity();
        ActivityController<DownloadFile> downloading = Robolectric.buildActivity(DownloadFile.class, download).setup();
        GameFlow.settle(500);
        AlertDialog alert = latestDialog();
        assertEquals(flow.game.get().getString(R.string.downCardsetError), message(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameFlow.settle(500);
        // After the error, the download activity finishes and reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(downloading.get()).getResultCode());
        assertTrue(downloading.get().isFinishing());
    }

    /**
     * GameFlow.playNewDeal, but waiting for each screen rather than a set time: after other tests
     * in this JVM the start screen's layout, inflated on a worker thread, can take longer.
     */
    private QueenieGame playNewDeal() {
        flow.startup = GameFlow.startScreen(null);
        flow.startup.get().findViewById(R.id.playButton).performClick();
        GameFlow.settle(200);
        flow.game = Robolectric.buildActivity(QueenieGame.class, shadowOf(flow.startup.get()).getNextStartedActivity()).setup();
        // Waits until the game has started its new-game screen, which answerNewGameScreen then
        // takes.
        settleUntil(() -> shadowOf(flow.game.get()).peekNextStartedActivity() != null);
        flow.answerNewGameScreen(R.id.newDealButton);
        QueenieGame game = flow.game.get();
        // Ready once the stock holds a full 24 cards and the menu buttons exist.
        settleUntil(() -> game.baseDeck._cards.size() == 24 && game.findViewById(R.id.buttonsFlex) != null);
        return game;
    }

    private static void settleUntil(BooleanSupplier done) {
        // Up to 100 rounds of 100 ms, 10 s in all, then asserts, so a condition that never holds
        // fails with a message.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) GameFlow.settle(100);
        assertTrue("waited in vain", done.getAsBoolean());
    }

    /** Opens the online statistics page from the game menu, as the system starts it. */
    private static Browser openOnlineStatistics(QueenieGame game) {
        menuButton(game, R.string.online_stats).performClick();
        GameFlow.settle(500);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Browser.class.getName(), page.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, page).setup().get();
        GameFlow.settle(1500);
        return browser;
    }

    /** Sends a record to the stats server, as another player's device does. */
    private static void post(String form) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://stats.example/stat").openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test here, before any check that depends on the
        // record.
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    /** The game menu's button with this label. */
    private static View menuButton(Activity game, int label) {
        ViewGroup buttons = game.findViewById(R.id.buttonsFlex);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            // Matches the button's text against the label's string, so this depends on the test
            // locale's strings.
            if (button.getText().toString().equals(game.getString(label))) return button;
        }
        throw new AssertionError("no menu button " + game.getString(label));
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // The message view of an AlertDialog uses the platform id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the message shown in the menu's upper panel. */
    private static String panelText(Activity game) {
        View view = game.findViewById(R.id.notificationFrame);
        while (view instanceof ViewGroup) view = ((ViewGroup) view).getChildAt(0);
        return ((TextView) view).getText().toString();
    }

    /** A finger's tap on the middle of the view. */
    private static void tap(Activity activity, View view) {
        // The centre is in window coordinates, which is where the activity's touch dispatch
        // expects it.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it reads as a tap,
        // not a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
