/*
 * Tests the Preferences screen: the debug checkbox stored at key index 11, the clear-cache dialog,
 * and the send-log dialog. open() launches the tabs before building the screen.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.prisatix.webcuts.sql.DBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTestCase {

	private Preferences open() {
		launch();
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	@Test
	public void debugCheckboxStoresKey11() throws Exception {
		Preferences prefs = open();
		CheckBoxPreference debug = (CheckBoxPreference) prefs.findPreference(Preferences.IS_DEBUG_PREF);
		assertTrue(debug.isChecked());
		debug.performClick(prefs.getPreferenceScreen());
		assertFalse(Constants.isDebug());
		assertEquals("false", Constants.getKeyvalue(11, null));
		// Clearing the static database and keys and then reopening shows the flag is read back
		// from storage: debug stays off and the server URL is the fixed non-debug address.
		DBUtil.db = null;
		Constants.keyvalues = new String[12];
		com.prisatix.webcuts.sql.RemoteDBUtil.open(app);
		assertFalse(Constants.isDebug());
		assertEquals("http://prisatix.com", Constants.getServerUrl());
	}

	@Test
	public void clearCacheEmptiesTheCacheTable() throws Exception {
		Preferences prefs = open();
		// An expiry of Long.MAX_VALUE keeps the row from expiring during the test.
		DBUtil.db.insertCache(server.url() + "/wiki/Physics", 1, "e", Long.MAX_VALUE, "page");
		((ClearCachePreference) prefs.findPreference(Preferences.CLEAR_CACHE_PREF)).onDialogClosed(false);
		// Closing with false leaves the row, so the count stays above zero.
		waitFor(() -> count("cache") > 0);
		((ClearCachePreference) prefs.findPreference(Preferences.CLEAR_CACHE_PREF)).onDialogClosed(true);
		waitFor(() -> count("cache") == 0);
	}

	@Test
	public void sendLogSendsTheStoredLinesAndEmptiesTheTable() throws Exception {
		Preferences prefs = open();
		Logger.log("a step to report", 1);
		// While key 11 is "false" the logger stores nothing, so only the first line reaches the
		// sent text.
		Constants.setKeyvalue(11, "false");
		Logger.log("not kept", 1);
		Constants.setKeyvalue(11, "true");
		((SendLogPreference) prefs.findPreference(Preferences.SEND_LOG_PREF)).onDialogClosed(true);
		Intent send = nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("a step to report"));
		assertFalse(text.contains("not kept"));
		// Sending also empties the logger table.
		assertEquals(0, count("logger"));
	}
}
