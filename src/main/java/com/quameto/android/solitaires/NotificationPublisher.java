/*
 * Schedules and posts one recurring local reminder notification by setting an AlarmManager alarm
 * that broadcasts back to this same receiver. scheduleNotification builds the Notification up
 * front, with text chosen by calculateContent from saved game state, and sets the alarm for the
 * "NotificationTime" value in the default SharedPreferences. When the alarm fires, onReceive posts
 * the Notification the broadcast carries. Dismissing that notification sends a restart broadcast
 * that stores a new time one "Delay" ahead and schedules again, and boot re-arms the alarm when
 * local notifications are enabled. Every path uses notification id 1 and request code 0, so a new
 * schedule replaces the previous one.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;
import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver
{
	/**
	 * Holds the chosen message index, its resolved text and the option string that is passed on to
	 * StartupV2.
	 */
	private static class NotificationParams
	{
		final int index;
		final String text;
		final String option;

		NotificationParams(int index, String text, String option)
		{
			this.index = index;
			this.text = text;
			this.option = option;
		}
	}

	//							1								2								3								4								5								6								7								8
	private final int[] messages = {R.string.vegasOffer, R.string.vegasContinue, R.string.vegasRecoup, R.string.tryVegas, R.string.newHiScore, R.string.cardsOnTable, R.string.continueGame, R.string.tryMultiplay};
	/**
	 * Must keep the same length and order as messages, because one index from calculateContent
	 * reads both arrays and is also sent as the "Index" extra.
	 */
	private final String[] options = {"VegasOffer", "", "", "Vegas", "", "", "", "Multiplay"};
	/**
	 * Only calculateContent reads this. An instance made through the no-argument constructor keeps
	 * it false, so index 7 is never a candidate there.
	 */
	private boolean mMultiplayEnabled = false;

	private static final CharSequence NOTIFICATION_CHANNEL_NAME = "queenie";

	public NotificationPublisher()
	{
	}
	public NotificationPublisher(boolean isMultiplayEnabled)
	{
		this.mMultiplayEnabled = isMultiplayEnabled;
	}

	/**
	 * A negative delay keeps the stored "Delay". Both values are written in one apply. The
	 * two-argument overload passes -1, so it changes only the time.
	 */
	public void storeNotificationTime(SharedPreferences prefs, long timeMs, long delay)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (delay >= 0)
		{
			editor.putLong("Delay", delay);
		}
		editor.putLong("NotificationTime", timeMs).apply();
	}

	public void storeNotificationTime(SharedPreferences prefs, long timeMs)
	{
		storeNotificationTime(prefs, timeMs, -1);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (action == null)
		{
			return;
		}

		switch (action)
		{
			// Clears the notification after an app update. Any error is swallowed so that handling
			// this broadcast cannot crash.
			case Intent.ACTION_MY_PACKAGE_REPLACED:
				try
				{
					cancelCurrentNotification(context);
				}
				catch (Throwable t)
				{}
				break;
			case Intent.ACTION_BOOT_COMPLETED:
				// Alarms do not survive a reboot, so this re-arms the alarm, but only when
				// "localNotificationsConfig" is true.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && prefs.getBoolean("localNotificationsConfig", false))
				{
					long time = prefs.getLong("NotificationTime", 0);

					long now = System.currentTimeMillis();
					// For example, a stored time one hour in the past becomes now + 5000, so the
					// reminder fires about 5 s after boot handling instead of at a stale time.
					if (time < now && time != 0)
					{
						storeNotificationTime(prefs, now + 5000);
					}

					scheduleNotification(context, false);
				}
				else
				{
					return;
				}
				break;
			case "com.quameto.solitaire.notification":
				{
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					if (manager == null)
					{
						return;
					}

					// The Notification was built when the alarm was scheduled, so its text
					// reflects the game state at that moment, not the state now.
					Notification notification = intent.getParcelableExtra("notification");
					if (notification == null)
					{
						return;
					}
					// Falls back to 0 if the extra is absent. scheduleNotification always puts 1,
					// which is the id that cancelCurrentNotification removes.
					int id = intent.getIntExtra("notification-id", 0);
					manager.notify(id, notification);
				}
				break;
			case "com.quameto.restartNotification":
				// If no "Delay" was ever stored, the next time is now + 1209600000 ms. The old
				// notification is cancelled before the next one is scheduled.
				long delay = prefs.getLong("Delay", 1209600000L/*Two week(in milliseconds)*/);
				storeNotificationTime(prefs, System.currentTimeMillis() + delay);

				cancelCurrentNotification(context);
				scheduleNotification(context, false);
				break;
		}
	}

	//-------------------------------------------------------------------------

	public void scheduleNotification(Context context, boolean cancel)
	{
		// The action is set for a cancel too, so that its pending intent matches the scheduled one.
		Intent notificationIntent = new Intent(context, NotificationPublisher.class).setAction("com.quameto.solitaire.notification");
		// A cancel request carries no extras. PendingIntent matching ignores extras, so the bare
		// intent still identifies the scheduled alarm.
		if (!cancel)
		{
			NotificationParams notificationParams = calculateContent(context);

			notificationIntent.putExtra("notification-id", 1/*id*/);
			notificationIntent.putExtra("notification", getNotification(context, notificationParams));
		}

		// FLAG_UPDATE_CURRENT swaps the new extras into an existing matching PendingIntent, so the
		// alarm delivers the freshly built notification.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (alarmManager == null)
		{
			return;
		}

		if (cancel)
		{
			alarmManager.cancel(broadcast);
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Uses whatever time was stored last, so callers must call storeNotificationTime
			// first. An RTC alarm does not wake the device and is delivered when the device next
			// wakes.
			alarmManager.set(AlarmManager.RTC, prefs.getLong("NotificationTime", 0), broadcast);
		}
	}

	public void cancelCurrentNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager == null)
		{
			return;
		}

		try
		{
			notificationManager.cancel(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Collects candidate message indices from the saved state and picks one uniformly. For
	 * example, Klondike with Vegas on, BankValue 50, multiplay off and Moves 12 gives [0, 1, 6],
	 * each chosen with probability 1/3. The list is never empty because 5 or 6 is always added.
	 */
	private NotificationParams calculateContent(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<Integer> list = new ArrayList<>(4);
		boolean isKlondike = settings.getBoolean("Klondike", false);
		boolean isVegas = settings.getBoolean("Vegas", false);
		boolean gameFinished = settings.getBoolean("GameFinished", false);

		int hiScore = settings.getInt("HiScore", 0);

		int bank = settings.getInt("BankValue", 0);
		int moves = settings.getInt("Moves", 0);
		if (isKlondike)
		{
			if (mMultiplayEnabled)
			{
				list.add(7);
			}

			if (isVegas)
			{
				list.add(0);
				if (bank > 0)
				{
					list.add(1);
				}
				else
				{
					list.add(2);
				}
			}
			else
			{
				list.add(3);
			}
		}
		else if (hiScore > 0)
		{
			list.add(4);
		}

		if (gameFinished || moves == 0)
		{
			list.add(5);
		}
		else
		{
			list.add(6);
		}

		Random random = new Random();
		int index = list.get(random.nextInt(list.size()));
		if (index == 4)
		{
			// Only the high-score message takes a format argument.
			return new NotificationParams(index, context.getString(messages[index], hiScore), options[index]);
		}
		else
		{
			return new NotificationParams(index, context.getString(messages[index]), options[index]);
		}
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification getNotification(Context context, NotificationParams notificationParams)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null)
		{
			// If this returns null, the null "notification" extra makes onReceive return without
			// posting anything.
			return null;
		}

		// Channels are required from Android O on. Creating a channel that already exists with the
		// same id does not reset its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = "com.quameto.solitaire.notification.channel";
			NotificationChannel chan = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(chan);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.quameto.solitaire.notification.channel");

		Intent notificationIntent = new Intent(context, StartupV2.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
									                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationIntent.putExtra("StartFromNotification", true);
		notificationIntent.putExtra("Option", notificationParams.option);
		notificationIntent.putExtra("Index", notificationParams.index);

		Intent deleteIntent = new Intent(context, NotificationPublisher.class);
		deleteIntent.setAction("com.quameto.restartNotification");

		// The "Option" and "Index" extras tell StartupV2 which message was tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		// Swiping the notification away triggers the "com.quameto.restartNotification" case, which
		// schedules the next reminder.
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		builder.setContentText(notificationParams.text);
		builder.setSmallIcon(R.drawable.notifiicon);
		builder.setContentIntent(contentIntent);
		builder.setDeleteIntent(deletePendingIntent);
		builder.setAutoCancel(true);

		return builder.build();
	}
}
