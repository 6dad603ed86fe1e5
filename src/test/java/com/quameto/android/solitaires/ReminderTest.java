/*
 * Checks the local-notification reminder end to end under Robolectric. Leaving a game schedules an
 * RTC alarm a week ahead, firing it posts notification 1, tapping it leads through the start
 * screen into the game, and returning cancels it. Further tests cover the config switch and the
 * boot, package-replaced and swipe-away broadcasts. Setup clears the app preferences and game
 * state and enables reminders in the config. It also makes the default-preferences lookup return
 * the app's own preferences object, so what the app writes is what the receiver reads.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import com.quameto.android.solitaire.queenie.R;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs on a fixed 360x640 dp xhdpi screen so the game's layout is the same each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReminderTest {
    /**
     * One week in milliseconds, 7*24*60*60*1000 = 604800000, the delay the alarms are checked
     * against.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final GameFlow flow = new GameFlow();
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void oneSetOfPreferences() throws Exception {
        CardGameApplication.ensureGlobalsInitialized(app);
        CardGameApplication.getAppPrefsEditor().clear().commit();
        CardGameApplication.getSolitaireStat().setStateNotInitialized();
        // The app holds the preferences of the run's first test in statics, while the receiver
        // looks them up anew: let the lookup find the app's.
        SharedPreferences appPrefs = CardGameApplication.getAppPrefs().getRawPrefs();
        // Patches only when the lookup returns a different object from the app's.
        if (PreferenceManager.getDefaultSharedPreferences(app) != appPrefs) {
            // ContextImpl keeps a static map from package name to a map from preferences file to
            // its loaded object; putting the app's object under the default file makes the next
            // lookup return it.
            Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
            cache.setAccessible(true);
            // The default preferences file is named after the package plus "_preferences",
            // resolved through the base context.
            File file = ((ContextWrapper) app).getBaseContext().getSharedPreferencesPath(app.getPackageName() + "_preferences");
            @SuppressWarnings("unchecked")
            ArrayMap<String, ArrayMap<File, Object>> byPackage = (ArrayMap<String, ArrayMap<File, Object>>) cache.get(null);
            byPackage.get(app.getPackageName()).put(file, appPrefs);
        }
        // The switch is turned on for every test; the config test turns it off again itself.
        CardGameApplication.getAppConfig().getLocalNotificationsConfig().enabled = true;
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void leavingTheGameSchedulesAReminderWhoseTapLeadsBackIntoTheGame() {
        QueenieGame game = flow.playNewDeal();
        // One click on the base deck before leaving the game.
        game.onBaseClick(game.baseDeck);
        // Taken before stop, so the trigger must fall between a week after leaving and a week
        // after the check.
        long left = System.currentTimeMillis();
        flow.game.pause().stop();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= left + WEEK && alarm.getTriggerAtMs() <= System.currentTimeMillis() + WEEK);
        alarms.fireAlarm(alarm);
        GameFlow.settle(100);
        // The fired alarm posts notification id 1 with the continue-game text.
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.continueGame), shadowOf(reminder).getContentText().toString());

        // Replays the tap's saved intent into the start screen, which must forward to QueenieGame
        // with StartFromNotification set.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        StartupV2 screen = StartScreenTest.start(tap);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(QueenieGame.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("StartFromNotification", false));

        // Returning to the game cancels the alarm that is still pending.
        flow.game.restart().resume();
        assertNull(alarms.peekNextScheduledAlarm());

        // coming back before it is due takes the reminder back
        flow.game.pause().stop();
        assertNotNull(alarms.peekNextScheduledAlarm());
        flow.game.restart().resume();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void noReminderIsSetWhileTheConfigTurnsThemOff() {
        flow.playNewDeal();
        // Turned off after dealing but before the first leave, so none of the three lifecycle
        // passes below schedules an alarm.
        CardGameApplication.getAppConfig().getLocalNotificationsConfig().enabled = false;
        flow.game.pause().stop();
        flow.game.restart().resume();
        flow.game.pause().stop();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aReminderIsReArmedAfterBootGoneAfterAnUpdateAndBackLaterWhenSwipedAway() throws Exception {
        // As a game with no moves left it, with its reminder already due.
        CardGameApplication.getAppPrefsEditor().putBoolean("localNotificationsConfig", true)
                .putLong("NotificationTime", 1000).putLong("Delay", WEEK).putInt("Moves", 0).commit();

        // After boot the overdue reminder is re-armed to fire within five seconds rather than a
        // full week away.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        GameFlow.settle(100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        alarms.fireAlarm(alarm);
        GameFlow.settle(100);
        Notification reminder = shadowOf(notifications).getNotification(1);
        // This game has no moves, and its text is the cards-on-table one rather than the
        // continue-game text of the first test.
        assertEquals(app.getString(R.string.cardsOnTable), shadowOf(reminder).getContentText().toString());

        // A package update removes the posted notification.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        GameFlow.settle(100);
        assertNull(shadowOf(notifications).getNotification(1));

        // Swiping away sends the delete intent; a new alarm is then set at least a week after the
        // swipe.
        long swiped = System.currentTimeMillis();
        reminder.deleteIntent.send();
        GameFlow.settle(100);
        alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= swiped + WEEK);
    }
}
