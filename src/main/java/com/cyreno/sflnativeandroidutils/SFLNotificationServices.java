/*
 * Gives Unity one shared object for Android notification work: creating and deleting channels,
 * scheduling and cancelling alarm-driven notifications, clearing shown ones and checking whether
 * the app may notify. scheduleNotification packs the notification content into a broadcast intent
 * for SFLAlarmReceiver and hands it to AlarmManager, and the receiver posts the notification when
 * the alarm fires. The channel, alarm and notification methods all obtain their Context from
 * SFLUtils.GetCurrActivity.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class SFLNotificationServices
{
	// Misc
	private final static String LOG_TAG = "SFLNotificationServices";

	// Class-level singleton
	private static SFLNotificationServices _instance = null;

	// Methods: Instance + Initialization
	public static SFLNotificationServices instance()
	{
		// The single instance is created on the first call and reused afterwards.
		if (_instance == null)
		{
			_instance = new SFLNotificationServices();
		}
		return _instance;
	}
	private SFLNotificationServices()
	{
	}
	public void createNotificationChannel(String channelId, String channelTitle, String channelDescription, int notificationImportance)
	{
		// Channels exist only from SDK 26, so these calls do nothing on older releases, where
		// SFLAlarmReceiver also builds without a channel id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}

		NotificationChannel channel = new NotificationChannel(channelId, channelTitle, notificationImportance);
		channel.setDescription(channelDescription);
		channel.enableVibration(true);
		channel.enableLights(true);
		channel.setLightColor(Color.GREEN);
		
		NotificationManager notificationManager =
				(NotificationManager) SFLUtils.GetCurrActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}
	
	public void deleteNotificationChannel(String channelId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}

		NotificationManager notificationManager = 
				(NotificationManager) SFLUtils.GetCurrActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.deleteNotificationChannel(channelId);
	}
	
	// Methods: Notifications
	public void scheduleNotification(long delayInMillis, long intervalInMillis, int requestCode, int notificationId,
									 String notificationChannelId, String contentTitle, String tickerText,
									 String contentMessage, String iconSmallResName, String iconLargeResName,
									 String data) {
		Activity currActivity = SFLUtils.GetCurrActivity();

		// Create a broadcast Intent
		Intent notificationIntent = new Intent(currActivity, SFLAlarmReceiver.class);
		// The request code identifies the alarm: a later call with the same code matches the same
		// PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces, so the new schedule overrides
		// the old one.
		notificationIntent.putExtra("requestCode", requestCode);
		notificationIntent.putExtra("notificationID", notificationId);
		notificationIntent.putExtra("notificationChannelID", notificationChannelId);
		notificationIntent.putExtra("title", contentTitle);
		notificationIntent.putExtra("text", contentMessage);
		notificationIntent.putExtra("ticker", tickerText);
		notificationIntent.putExtra("iconSmall", iconSmallResName);
		notificationIntent.putExtra("iconLarge", iconLargeResName);
		notificationIntent.putExtra("data", data);
		// These extra keys must match the ones SFLAlarmReceiver reads; the current activity's
		// class name lets the receiver reopen this activity when the notification is tapped.
		notificationIntent.putExtra("unityClass", currActivity.getClass().getName());

		// Create a pending intent
		PendingIntent pending = PendingIntent.getBroadcast(currActivity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Get the alarm system
		AlarmManager alarmManager = (AlarmManager) currActivity.getSystemService(Activity.ALARM_SERVICE);
		// With RTC the trigger argument is an absolute wall-clock time in milliseconds, not a
		// delay from now, and the alarm does not wake a sleeping device. A positive interval makes
		// it repeat; zero or negative schedules it once.
		if (intervalInMillis > 0)
		{
			alarmManager.setRepeating(AlarmManager.RTC, delayInMillis, intervalInMillis, pending);
		}
		else
		{
			alarmManager.set(AlarmManager.RTC, delayInMillis, pending);
		}
	}

	public void cancelNotification(int requestCode)
	{
		Activity currActivity = SFLUtils.GetCurrActivity();
		Intent notificationIntent = new Intent(currActivity, SFLAlarmReceiver.class);
		// Extras are not part of PendingIntent matching, so an intent holding only the receiver
		// class and the same request code finds the scheduled alarm; a notification already on
		// screen stays.
		PendingIntent pending = PendingIntent.getBroadcast(currActivity, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) currActivity.getSystemService(Activity.ALARM_SERVICE);
		alarmManager.cancel(pending);
	}
	
	public void clearAllNotifications()
	{
		NotificationManager notificationManager = (NotificationManager)SFLUtils.GetCurrActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public boolean areAppNotificationsEnabled() {
		Activity activity = SFLUtils.GetCurrActivity();
		if (activity == null)
		{
			return false;
		}

		// Reports false when there is no activity or the check throws, so callers treat an unknown
		// state as disabled.
		boolean enabled = false;
		try {
			NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
			enabled = manager.areNotificationsEnabled();
		} catch (Throwable t) {
			// Default to false
		}
		return enabled;
	}
}
