package com.prisatix.webcuts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.prisatix.webcuts.sql.DatabaseHelper;

/**
 * FBWebViewActivity that runs the script at JS_URL_PARA in each page once it has loaded. It also
 * holds the values of the settings tab and the notification alarm.
 */
public class Facebook extends FBWebViewActivity {
	public static final String JS_URL_PARA = "js_url_para";

	public static String FACEBOOK_URL;
	public static String CLOSE_URL = Constants.CLOSE_URL;
	public static String FACEBOOK_POST_URL;
	public static String VERSION;
	public static String LOGIN_URL;

	String _js;

	@Override
	public void onCreate(Bundle bn) {
		super.onCreate(bn);
		final String jsUrl = getIntent().getStringExtra(JS_URL_PARA);
		if (jsUrl != null) {
			new Thread() {
				public void run() {
					_js = CacheManager.getPageNoCache(jsUrl, Facebook.this);
				}
			}.start();
		}
	}

	@Override
	void onPageLoaded(WebView view) {
		if (_js != null)
			view.loadUrl("javascript:" + _js);
	}

	public static PendingIntent getSender(Context context) {
		// A new process has none of the statics, so the alarm carries what Alarm_Service needs.
		Intent alarm = new Intent(context, Alarm_Service.class)
				.putExtra(WebViewActivity.URL_STRING, FACEBOOK_URL)
				.putExtra(SmartListActivity.APP_NAME, Constants.APP_NAME)
				.putExtra(SmartListActivity.TAB_CONTENT, Constants.TAB_CONTENT);
		return PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void registerAlarm(Context context) {
		int interval = Integer.parseInt(Constants.getKeyvalue(DatabaseHelper.INTERVAL_KEY, "0"));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000 * 30,
				60 * 1000 * FBSettingActivity._values[interval], getSender(context));
	}

	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getSender(context));
	}
}
