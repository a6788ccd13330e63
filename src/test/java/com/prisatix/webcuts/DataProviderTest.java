/*
 * Tests the app's registration with the companion data provider. The first start adds one
 * Quickpedia row with version 1.0 and order 1, a later start with the newer tab XML raises the
 * version to 1.1 and stores that XML, closing the app raises the order, and cookies saved by one
 * start return after the in-memory cookies are cleared. A hand-made reply then checks that every
 * Set-Cookie header, in either letter case, is stored and that a reply without one leaves them in
 * place.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;

import com.prisatix.quickpedia.wikipedia;
import com.prisatix.webcuts.sql.DBUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DataProviderTest extends AppTestCase {
	private static final Uri APPS = Uri.parse("content://com.prisatix.DataProvider/apps/google.com");

	/**
	 * Returns the column of the single Quickpedia row, or "rows: n" when there are none or
	 * several, which no waitFor condition below matches.
	 */
	private String appRow(String column) {
		Cursor c = app.getContentResolver().query(APPS, null, "title=?", new String[] { "Quickpedia" }, null);
		try {
			if (c.getCount() != 1)
				return "rows: " + c.getCount();
			c.moveToFirst();
			return c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
		}
	}

	@Test
	public void startsRegisterTheAppOnceAndUpdateItsVersion() throws Exception {
		installProvider();
		launch();
		// With the provider installed, the first dialog shown, if any, must not be the download
		// dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty() || !"Download Moov".equals(
				org.robolectric.Shadows.shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle()));
		waitFor(() -> "1.0".equals(appRow("version")));
		assertEquals("1", appRow("orderby"));
		// The tab XML cached by this start is what the next start reads.
		waitFor(() -> count("cache") > 0);

		DBUtil.db = null; // next start, with the newer tab XML downloaded
		launch();
		// The tab XML downloaded earlier is newer, so the row's version and content are rewritten.
		waitFor(() -> "1.1".equals(appRow("version")));
		assertTrue(appRow("content").contains("photo_upload"));
	}

	@Test
	public void exitRaisesTheOrderAndCookiesComeBackNextStart() throws Exception {
		installProvider();
		ActivityController<wikipedia> first = Robolectric.buildActivity(wikipedia.class).setup();
		waitFor(() -> "1".equals(appRow("orderby")));
		waitFor(() -> CookieManager.getInstance().getCookie(server.url()) != null);
		String cookie = CookieManager.getInstance().getCookie(server.url());
		first.pause().stop().destroy();
		// Destroying the activity raises the order from 1 to 2.
		waitFor(() -> "2".equals(appRow("orderby")));

		DBUtil.db = null; // a new process: no cookies in memory
		// Clears the WebView cookie store, so a cookie seen after the next launch must come from
		// the database.
		CookieManager.getInstance().removeAllCookies(null);
		assertFalse(cookie.equals(CookieManager.getInstance().getCookie(server.url())));
		launch();
		waitFor(() -> cookie.equals(CookieManager.getInstance().getCookie(server.url())));
		assertNotNull(cookie);

		// every cookie of a reply is kept, and a reply without one keeps them
		CookieUtil.saveCookieFromConnection(reply("Set-Cookie", "a=1", "set-cookie", "b=2"));
		CookieUtil.saveCookieFromConnection(reply("Content-Type", "text/html"));
		String stored = DBUtil.db.getCookie("127.0.0.1");
		assertTrue(stored, stored.contains("a=1") && stored.contains("b=2"));
		assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("b=2"));
	}

	/** A reply with the given header names and values after its status line. */
	private HttpURLConnection reply(final String... headers) throws Exception {
		return new HttpURLConnection(new URL(server.url() + "/wiki/Physics")) {
			public String getHeaderFieldKey(int n) {
				// Header n, counting from 1, is the pair at indexes 2n-2 and 2n-1; with four
				// strings, n=2 gives "set-cookie" and "b=2", and n=3 gives null, ending the header
				// walk.
				return n > 0 && 2 * n <= headers.length ? headers[2 * n - 2] : null;
			}

			public String getHeaderField(int n) {
				// Index 0 is the status line, which has no key.
				return n == 0 ? "HTTP/1.1 200 OK" : 2 * n <= headers.length ? headers[2 * n - 1] : null;
			}

			// No network is used: connect and disconnect do nothing.
			public void connect() {
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}
		};
	}
}
