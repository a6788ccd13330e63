/*
 * Builds tabs from a tab XML in which one webview names a script to inject and another points at
 * the mobile site. It checks that the plain tab is given to FBWebViewActivity with its URL, and
 * that the script tab opens a Facebook activity on its page. That activity must run the downloaded
 * script once the page finishes and still close on the close link.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

public class FacebookTest extends AppTestCase {

	@Test
	public void scriptTabRunsItsScriptInTheLoadedPage() throws Exception {
		String xml = "<magictable version=\"1.0\" title=\"Social\" id=\"social\" icon=\"star_big_on.png\">"
				+ "<tab id=\"wall\" title=\"Wall\" icon=\"star_big_on.png\"><webview href=\"" + server.url()
				+ "/wiki/Main_Page\" js_inject_url=\"/js/inject.js\" /></tab>"
				+ "<tab id=\"mobile\" title=\"Mobile\" icon=\"star_big_on.png\"><webview href=\"http://m.facebook.com\" /></tab>"
				+ "<eventmap /></magictable>";
		SearchTab tabs = startTabs("Social", xml);
		// The mobile tab's intent is checked without starting it.
		Intent mobile = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("mobile")).getContentAsIntent();
		assertEquals(FBWebViewActivity.class.getName(), mobile.getComponent().getClassName());
		assertEquals("http://m.facebook.com", mobile.getStringExtra(FBWebViewActivity.URL_STR));

		Facebook wall = (Facebook) openTab(tabs, "wall");
		WebView web = wall.webView;
		assertEquals(server.url() + "/wiki/Main_Page", shadowOf(web).getLastLoadedUrl());
		// The script downloads on a background thread and onPageLoaded runs it only once _js is
		// set, so the test waits for it first.
		waitFor(() -> wall._js != null);
		// Calls onPageFinished directly so onPageLoaded fires.
		shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "/wiki/Main_Page");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:document.title = \"injected: \""));

		// its close link still closes it
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/x?" + Constants.CLOSE_URL);
		// A URL that contains CLOSE_URL finishes the activity.
		assertTrue(wall.isFinishing());
	}
}
