/*
 * Turns an alarm broadcast into a posted notification: onReceive reads the title, text, ticker,
 * icon names, payload, channel id and request code from the intent extras that
 * SFLNotificationServices.scheduleNotification writes, builds the notification and posts it. When
 * a payload and a resolvable activity class name are present, tapping the notification opens that
 * activity with the payload as its "data" extra. Failures are logged instead of escaping the
 * receiver.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public class SFLAlarmReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "SFLAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {

        try
        {
            String contentTitle = intent.getStringExtra("title");
            String contentMessage = intent.getStringExtra("text");
            String tickerText = intent.getStringExtra("ticker");
            String data = intent.getStringExtra("data");
			String notificationChannelID = intent.getStringExtra("notificationChannelID");
            // Defaults to -1 when the extra is absent; the same value serves as the PendingIntent
            // request code and the notification id below.
            int requestCode = intent.getIntExtra("requestCode", -1);

			Notification.Builder builder;
			// SDK 26 and up needs a channel id on the builder, and older releases have no
			// channels, so there the plain constructor is used.
			if (Build.VERSION.SDK_INT >= 26)
			{
				builder = new Notification.Builder(context, notificationChannelID);
			}
			else
			{
				builder = new Notification.Builder(context);
			}
            builder.setAutoCancel(true);

            builder.setContentTitle(contentTitle);
            builder.setContentText(contentMessage);
            builder.setWhen(System.currentTimeMillis());

            String packageName = context.getPackageName();
            Resources resources = context.getResources();

            String iconSmallResName = intent.getStringExtra("iconSmall");
            // Icons arrive as drawable resource names and are resolved to ids in this app's
            // package when the alarm is delivered; getIdentifier returns 0 when no drawable has
            // that name.
            int iconSmallResId = resources.getIdentifier(iconSmallResName, "drawable", packageName);
            String iconLargeResName = intent.getStringExtra("iconLarge");
            int iconLargeResId = resources.getIdentifier(iconLargeResName, "drawable", packageName);

            builder.setSmallIcon(iconSmallResId);
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, iconLargeResId));
            if(tickerText != "")
            {
                builder.setTicker(tickerText);
            }

            if(data != "")
            {
                Class unityClass = null;
                try
                {
                    // Get the Activity class from the Intent
                    unityClass = Class.forName(intent.getStringExtra("unityClass"));
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                if(unityClass != null)
                {
                    // The payload is attached again on the activity intent so that the opened
                    // activity can read it from its own extras.
                    Intent notificationIntent = new Intent(context, unityClass);
                    notificationIntent.putExtra("data", data);

                    // Sets content intent
                    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(contentIntent);
                }
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = builder.build();

            // Makes default settings apply
            notification.defaults = Notification.DEFAULT_ALL;

            // Posting with an id already in use replaces that notification, so alarms sharing a
            // request code show as a single notification.
            notificationManager.notify(requestCode, notification);

        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "***** Error when message received *****", e);
        }
    }
}
