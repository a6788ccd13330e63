/*
 * Tests the page cache and the login-failure path against the content server. A page sent with an
 * expiry is served from the cache until its row expires; an expired row causes a new request, yet
 * the stored content is returned; and a page without an expiry is fetched every time. A refused
 * request finishes the pages above the tabs that map authenticationFailure and switches those tabs
 * to the mapped tab.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.prisatix.webcuts.sql.DBUtil;

import org.junit.Test;

public class CacheManagerTest extends AppTestCase {

	/**
	 * Counts recorded requests whose path starts with the prefix, holding the list's lock because
	 * server threads add to it.
	 */
	private int served(String path) {
		int n = 0;
		synchronized (server.requests) {
			for (String r : server.requests)
				if (r.startsWith(path))
					n++;
		}
		return n;
	}

	@Test
	public void pagesWithExpiresAreCachedAndRevalidated() throws Exception {
		launch();
		// Waits for the launch's background caching, then empties the cache so the counts below
		// start clean.
		waitFor(() -> count("cache") > 0);
		DBUtil.db.deleteCache(null, null);
		String url = server.url() + "/wikipedia?full=t";
		int before = served("/wikipedia");
		String page = CacheManager.getPage(url, app);
		assertTrue(page.contains("version=\"1.1\""));
		// One request for the first call, and none for the second, which is served from the cache.
		assertEquals(before + 1, served("/wikipedia"));
		assertEquals(page, CacheManager.getPage(url, app));
		assertEquals(before + 1, served("/wikipedia"));

		ContentValues expired = new ContentValues();
		// Every cache row gets validUntil 1 and new content, which marks it expired.
		expired.put("validUntil", 1);
		expired.put("content", "kept copy");
		DBUtil.db.updateCache(expired, null, null);
		assertEquals("kept copy", CacheManager.getPage(url, app));
		// The expired row causes one more request, yet the stored "kept copy" is what comes back.
		assertEquals(before + 2, served("/wikipedia"));

		// a page without Expires is fetched every time
		CacheManager.getPage(server.url() + "/wiki/Physics", app);
		CacheManager.getPage(server.url() + "/wiki/Physics", app);
		assertEquals(2, served("/wiki/Physics"));
	}

	@Test
	public void refusedLoginUnwindsToTheAuthenticationTab() throws Exception {
		String xml = "<magictable version=\"1.0\" title=\"Members\" id=\"members\" icon=\"star_big_on.png\">"
				+ "<tab id=\"home\" title=\"Home\" icon=\"star_big_on.png\"><webview href=\"/wiki/Main_Page\" /></tab>"
				+ "<tab id=\"login\" title=\"Login\" icon=\"star_big_on.png\"><webview href=\"/login\" /></tab>"
				+ "<eventmap><event name=\"authenticationFailure\" target=\"login\" /></eventmap></magictable>";
		SearchTab tabs = startTabs("Members", xml);
		assertEquals("home", tabs.getTabHost().getCurrentTabTag());
		WebViewActivity page = (WebViewActivity) start(new Intent(app, WebViewActivity.class)
				.putExtra(WebViewActivity.URL_STRING, server.url() + "/wiki/Physics").putExtra("is_tab_activity", true));
		TabHistoryManager.getInstance().addHistory(tabs);
		TabHistoryManager.getInstance().addHistory(page);

		// The refused request returns null, finishes the page on top of the history and switches
		// the tabs to "login", the tab the event map names.
		assertNull(CacheManager.getPageNoCache(server.url() + "/private", app));
		assertTrue(page.isFinishing());
		assertEquals("login", tabs.getTabHost().getCurrentTabTag());

		// tabs without that event end the unwinding
		SearchTab plain = startTabs("Plain", xml.replace("authenticationFailure", "launch"));
		// These tabs rename the event, so no entry in the history handles the failure.
		TabHistoryManager.getInstance().addHistory(plain);
		// With no tab to unwind to, both fetch paths return null.
		assertNull(CacheManager.getPageNoCache(server.url() + "/private", app));
		assertNull(CacheManager.getPage(server.url() + "/private", app));

		// Logging in first lets the same request return the member page with the user's name.
		CacheManager.getPageNoCache(server.url() + "/login?user=ada", app);
		assertTrue(CacheManager.getPageNoCache(server.url() + "/private", app).contains("Members only, ada"));
	}
}
