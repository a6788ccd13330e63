/*
 * Tests the notification polling that a tab with a settings element sets up. The settings screen
 * schedules or cancels an AlarmManager alarm when it pauses, and a service_tab element schedules
 * one as soon as the tabs start. Firing the alarm fetches the settings URL and posts notification
 * 333 for new text. The alarm tests reset static state before sending. The last test follows the
 * notification's content intent back into SearchTab.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.prisatix.webcuts.sql.DBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends AppTestCase {
	/**
	 * Builds a one-tab table whose settings URL points at the test server's /notifications page;
	 * extra goes in before the first tab, so "<service_tab />" sits at table level.
	 */
	private String socialXml(String extra) {
		return "<magictable version=\"1.0\" title=\"Social\" id=\"social\" icon=\"star_big_on.png\">" + extra
				+ "<tab id=\"news\" title=\"News\" icon=\"star_big_on.png\"><webview href=\"/wiki/Main_Page\" />"
				+ "<settings setting_url=\"" + server.url() + "/notifications\" /></tab><eventmap /></magictable>";
	}

	private SearchTab openSocial(String extra) throws Exception {
		return startTabs("Social", socialXml(extra));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void settingsScheduleAndCancelTheAlarm() throws Exception {
		openSocial("");
		ActivityController<FBSettingActivity> screen = Robolectric.buildActivity(FBSettingActivity.class).setup();
		// Nothing is scheduled until the screen pauses, which is when its choices are saved.
		assertNull(alarms().getNextScheduledAlarm());
		((Spinner) screen.get().findViewById(R.id.spinner1)).setSelection(2);
		screen.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Spinner position 2 gives an interval of 15 * 60 * 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(Alarm_Service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		screen.resume();
		assertEquals(2, ((Spinner) screen.get().findViewById(R.id.spinner1)).getSelectedItemPosition());
		((CheckBox) screen.get().findViewById(R.id.check1)).setChecked(false);
		screen.pause();
		// Unchecking the box cancels the alarm and stores "0" at key index 3 on the same pause.
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals("0", Constants.getKeyvalue(3, null));

		screen.resume();
		((CheckBox) screen.get().findViewById(R.id.check1)).setChecked(true);
		screen.pause();
		// Checking it again brings back the 15-minute interval, since position 2 was kept.
		assertEquals(15 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void serviceTabRegistersTheAlarmAtStart() throws Exception {
		openSocial("<service_tab />");
		// 60 * 1000 = 60000 ms, scheduled without any saved setting.
		assertEquals(60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void alarmPostsNewTextOnceAndSearchTabClearsIt() throws Exception {
		openSocial("<service_tab />");
		PendingIntent alarm = alarms().getNextScheduledAlarm().operation;
		// the alarm wakes a new process, where nothing that the tab activity sets is there
		Facebook.FACEBOOK_URL = null;
		Constants.APP_NAME = null;
		Constants.TAB_CONTENT = null;
		Constants.keyvalues = new String[12];
		DBUtil.db = null;
		alarm.send();
		waitFor(() -> shadowOf(notifications()).getNotification(333) != null);
		Notification n = shadowOf(notifications()).getNotification(333);
		assertEquals("You have 2 new messages", shadowOf(n).getContentText().toString());
		// The posted text is also stored at key index 0.
		assertEquals("You have 2 new messages", Constants.getKeyvalue(0, null));

		notifications().cancel(333);
		// After the cancel, the alarm fires against the same reply; the sleep after the request
		// arrives gives the service time to post, and finding nothing shows the same text is not
		// posted twice.
		int served = server.requests.size();
		alarm.send();
		waitFor(() -> server.requests.size() > served);
		Thread.sleep(200);
		assertNull(shadowOf(notifications()).getNotification(333));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra(SearchTab.CLEAR_NOTIFICATION, false));
		assertEquals("Social", open.getStringExtra(SmartListActivity.APP_NAME));
		// Posts the notification again so that starting the content intent can show that the
		// CLEAR_NOTIFICATION extra removes it.
		notifications().notify(333, n);
		start(open);
		assertNull(shadowOf(notifications()).getNotification(333));
		// SearchTab then opens the settings URL in a WebViewActivity.
		Intent page = nextStarted();
		assertNotNull(page);
		assertEquals(server.url() + "/notifications", page.getStringExtra(WebViewActivity.URL_STRING));
	}
}
