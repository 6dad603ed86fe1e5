/*
 * Checks the start screen's table of sibling games and the stats provider that feeds it. The first
 * test installs a Klondike package with a launcher activity. It registers this app's own provider
 * class under Klondike's authority and seeds the preferences that provider reads, so the table's
 * figures come from those preferences, while FreeCell, which is not installed, gets a download
 * icon. The second test queries the provider directly through the URI the requester builds and
 * parses the single JSON cell it returns. The @Before step resets the requester's throttle and
 * cached answers, which are static and would otherwise carry over between tests.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.quameto.android.solitaire.queenie.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DashboardTest {
    private static final String KLONDIKE = "com.quameto.android.solitaire.klondike";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The start screen's requests are throttled and their answers kept in static fields. */
    @Before
    public void noEarlierRequests() {
        // Zero makes the last request look long past, so the start screen asks again instead of
        // waiting out the throttle.
        AppDashboardStatsRequester.statRequestTime = 0;
        // Answers cached by an earlier test would otherwise fill the table without any query.
        StartupV2.packagesStat.clear();
    }

    @Test
    public void tableShowsAnInstalledSiblingsStatsAndStartsItOrOpensTheStorePageOfAMissingOne() {
        // The host's part: Klondike is installed with a launcher and answers through the stats
        // provider, here this app's own, which reads these preferences.
        PackageInfo klondike = new PackageInfo();
        klondike.packageName = KLONDIKE;
        shadowOf(app.getPackageManager()).installPackage(klondike);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = KLONDIKE;
        launcher.activityInfo.name = KLONDIKE + ".Start";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(KLONDIKE), launcher);
        // The authority is Klondike's package name, so the start screen's query for Klondike is
        // answered by this app's provider, which reads the preferences set below.
        Robolectric.setupContentProvider(AppDashboardStatsDataProvider.class, KLONDIKE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("queeniePlayed", 10).putInt("queenieWon", 7)
                .putInt("rating", 1520).putInt("ratingDelta", 1).commit();

        StartupV2 screen = StartScreenTest.start(null);

        assertEquals("1520", cell(screen, R.id.tableProduct1Rating).getText().toString());
        assertNotNull(cell(screen, R.id.tableProduct1Rating).getIcon());
        // The asserted figures fit 7 wins over 9 games: 7/9 is 77.8%, and the cell reads 77%.
        assertEquals("77%", cell(screen, R.id.tableProduct1Solved).getText().toString());
        assertEquals("9", cell(screen, R.id.tableProduct1Total).getText().toString());
        // FreeCell is not installed: a download icon and no figures.
        assertNotNull(cell(screen, R.id.tableProduct2Solved).getIcon());
        assertEquals("", cell(screen, R.id.tableProduct2Total).getText().toString());

        cell(screen, R.id.tableProduct1Title).performClick();
        // The launch is read from the application's shadow, while the store page below is read
        // from the activity's, because each assertion has to look where that start was recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KLONDIKE + ".Start", started.getComponent().getClassName());
        cell(screen, R.id.tableProduct2Total).performClick();
        // the store app first, as the other store link does
        assertEquals("market://details?id=com.quameto.android.freecell",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void providerAnswersPlayedSolvedAndRatingFromThePreferences() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("queeniePlayed", 5).putInt("queenieWon", 6)
                .putInt("rating", 1400).putInt("ratingDelta", -1).commit();
        AppDashboardStatsData data = query(app.getPackageName());
        // Played counts the game in progress, and is never below the games won.
        assertEquals(6, data.totalPlayed);
        assertEquals(6, data.totalSolved);
        assertEquals(1400, data.rating);
        assertEquals(-1, data.ratingTrend);

        // With global scores off there is no rating and no trend.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scoreLoopEnabled", false).commit();
        data = query(app.getPackageName());
        // Integer.MIN_VALUE marks a missing rating, and the trend falls back to 0.
        assertEquals(Integer.MIN_VALUE, data.rating);
        assertEquals(0, data.ratingTrend);

        // A path other than the request path gets a null cursor, not an empty one.
        assertNull(app.getContentResolver().query(
                Uri.parse("content://" + app.getPackageName() + "/com.quameto.android.intercom.request/other"),
                null, null, null, null));
    }

    /**
     * Builds the request URI for the given authority, then reads the first column of the first row
     * as JSON; a null cursor makes this throw instead of returning.
     */
    private AppDashboardStatsData query(String authority) {
        Uri uri = new AppDashboardStatsRequester().getContentUri(authority,
                "com.quameto.android.intercom.request", "{9d393025-a0c2-4be8-85fa-9690f8f503ec}");
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return new Gson().fromJson(cursor.getString(0), AppDashboardStatsData.class);
        }
    }

    /**
     * The generic findViewById casts to the button type; a wrong id returns null, so the caller's
     * next call fails.
     */
    private static MaterialButton cell(StartupV2 screen, int id) {
        return screen.findViewById(id);
    }
}
