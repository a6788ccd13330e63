/*
 * Once the dialog is confirmed and the change listener agrees, reads every stored log row in id
 * order into "date text" lines. It sends them as plain text through an ACTION_SEND intent, then
 * deletes all stored log rows.
 */
package com.prisatix.webcuts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.prisatix.webcuts.sql.DBUtil;

import java.util.Date;

/**
 * "Send log": sends the lines that Logger stored as plain text, then deletes them.
 */
public class SendLogPreference extends DialogPreference {

	public SendLogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult || !callChangeListener(null))
			return;
		StringBuilder text = new StringBuilder();
		Cursor cursor = DBUtil.db.queryLog(null, null, null, "_id");
		try {
			while (cursor != null && cursor.moveToNext()) {
				// Column 1 is read as a millisecond time and column 2 as the line's text.
				text.append(new Date(cursor.getLong(1))).append(' ').append(cursor.getString(2)).append('\n');
			}
		} finally {
			// In finally, so a read failure still closes the cursor.
			DBUtil.closeCursor(cursor);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, Constants.APP_NAME + " log");
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		getContext().startActivity(send);
		// The rows are deleted as soon as the send activity is started, whether or not the message
		// is sent.
		DBUtil.db.deleteLog(null, null);
	}
}
