package com.prisatix.webcuts;

import android.content.ContentValues;
import android.util.Log;

import com.prisatix.webcuts.sql.DBUtil;

/**
 * Level 1 is a step, 3 a failure. While debug is on, log lines are also kept in the logger table,
 * which the "send log" preference sends.
 */
public class Logger {
	static final String TAG = "webcuts";

	public static void log(String msg, int level) {
		String text = String.valueOf(msg);
		if (level >= 3)
			Log.e(TAG, text);
		else
			Log.i(TAG, text);
		if (Constants.isDebug() && DBUtil.db != null) {
			ContentValues values = new ContentValues();
			values.put("date", System.currentTimeMillis());
			values.put("log", text);
			DBUtil.db.insertLog(values);
		}
	}

	public static void log(Throwable t, int level) {
		log(Log.getStackTraceString(t), level);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
