/*
 * Builds a reminder notification when an alarm broadcast arrives. onReceive reads the alarm id and
 * composes a message from the current User's next expiring balance and date. displayNotification
 * then posts it with sound and vibration, and tapping it opens KmVantagensActivity.
 */
package com.galvovio.kmv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvovio.kmv.ws.User;

public class ReminderNotifier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm id doubles as the notification id, so a later alarm with the same id replaces
		// the earlier notification instead of adding a second one.
		int alarmId = intent.getExtras().getInt("alarm_id");
		
		User user = User.getInstanceOf();
		
		// When there is no User instance, nothing is posted.
		if(user != null) {
			String message = context.getString(R.string.attention) + " " + user.getNextExpirationBalance() + 
					" " + context.getString(R.string.km_expires_on) + " " + user.getNextExpirationDate();
		
			displayNotification(context, alarmId, message);
			
		}
		
	}
	
	public void displayNotification(Context c, int alarmId, String message) 
    {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
		
		Notification notification = new Notification(R.drawable.icon,
				c.getString(R.string.alert),
				System.currentTimeMillis());

		// Auto-cancel removes the notification as soon as the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		Intent notificationIntent = new Intent(c, KmVantagensActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);

		notification.setLatestEventInfo(c, c.getString(R.string.app_name), message, contentIntent);

		mNotificationManager.notify(alarmId, notification);
    }
}
