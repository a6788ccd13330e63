/*
 * Fetches the page whose URL the alarm carries, skipping the cache, and only when its text differs
 * from the last stored text, stores the new text and posts it as a notification that reopens the
 * tabs. onReceive calls RemoteDBUtil.open, then checks the status-bar setting and the URL extra on
 * the calling thread, and only then hands the fetch and the notification to a new thread. The last
 * text is kept under STRING_KEY and shared across alarms, which is how repeated alarms on an
 * unchanged page stay silent.
 */
package com.prisatix.webcuts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;
import com.prisatix.webcuts.sql.RemoteDBUtil;

/**
 * Fired by the notification alarm: when the settings tab's page has new text, it is stored and
 * shown as notification 333.
 */
public class Alarm_Service extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 333;

	public static boolean isNotificationEnabled() {
		// The setting defaults to "1", so notifications are on until another number is stored; a
		// value that is no integer throws NumberFormatException here.
		return Integer.parseInt(Constants.getKeyvalue(DatabaseHelper.STATUSBAR_KEY, "1")) == 1;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Runs before isNotificationEnabled, which reads a stored key value.
		RemoteDBUtil.open(context);
		if (!isNotificationEnabled() || intent.getStringExtra(WebViewActivity.URL_STRING) == null)
			return;
		new Thread() {
			public void run() {
				checkPage(context, intent);
			}
		}.start();
	}

	static void checkPage(Context context, Intent alarm) {
		String text = CacheManager.getPageNoCache(alarm.getStringExtra(WebViewActivity.URL_STRING), context);
		// A failed fetch (null) or text equal to the stored text ends here, so an unchanged page
		// raises no second notification.
		if (text == null || text.equals(Constants.getKeyvalue(DatabaseHelper.STRING_KEY, null)))
			return;
		// Stored before notifying, so the next alarm compares against this text.
		DBUtil.db.insertKeyValue(DatabaseHelper.STRING_KEY, text);

		// the alarm's extras: the page's URL, the app's name and its tab XML
		Intent open = new Intent(context, SearchTab.class).putExtras(alarm);
		open.putExtra(SmartListActivity.AUTO_CLICK, true);
		open.putExtra(SearchTab.CLEAR_NOTIFICATION, true);
		// Needed because the activity is started from a receiver's context, which has no task of
		// its own.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.facebook_notification_icon)
				.setContentTitle(context.getString(R.string.notification_facebook))
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
				.getNotification();
		// Vibration is added only when the setting is exactly "1"; it defaults to "0".
		if ("1".equals(Constants.getKeyvalue(DatabaseHelper.VIBRATE_KEY, "0")))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		// With no stored ringtone, no custom sound is set.
		String sound = Constants.getKeyvalue(DatabaseHelper.RINGTONE_KEY, null);
		if (sound != null)
			notification.sound = Uri.parse(sound);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each new notification replaces the previous one instead of adding
		// another.
		nm.notify(NOTIFICATION_ID, notification);
	}
}
