/*
 * Tests WebViewActivity opened with URL_STRING and IS_URL. It loads a URL or shows HTML, and
 * offers Reload or Home depending on whether the WebView can go back. Its WebViewClient dials tel
 * links, lets same-server links load in place, and finishes the activity on a close link or a load
 * error.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class WebViewActivityTest extends AppTestCase {

	/**
	 * Each call launches the tabs and builds a new activity from its own intent.
	 */
	private WebViewActivity open(String extra, boolean isUrl) throws Exception {
		launch();
		Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.URL_STRING, extra)
				.putExtra(WebViewActivity.IS_URL, isUrl);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void showsAUrlOrHtml() throws Exception {
		WebViewActivity page = open(server.url() + "/wiki/Physics", true);
		assertEquals(server.url() + "/wiki/Physics", shadowOf(page.webView).getLastLoadedUrl());
		WebViewActivity html = open("<p>Uploaded</p>", false);
		assertEquals("<p>Uploaded</p>", shadowOf(html.webView).getLastLoadData().data);
	}

	@Test
	public void menuAndBackWalkTheHistory() throws Exception {
		WebViewActivity page = open(server.url() + "/wiki/Physics", true);
		WebView web = page.webView;
		RoboMenu menu = new RoboMenu(page);
		page.onPrepareOptionsMenu(menu);
		// With no history the only item is Reload.
		assertEquals(1, menu.size());
		assertEquals("Reload", menu.getItem(0).getTitle().toString());

		shadowOf(web).pushEntryToHistory(server.url() + "/wiki/Physics");
		shadowOf(web).pushEntryToHistory(server.url() + "/wiki/History");
		shadowOf(web).setCanGoBack(true);
		page.onPrepareOptionsMenu(menu);
		// Once the WebView can go back, the first item becomes Home.
		assertEquals("Home", menu.getItem(0).getTitle().toString());
		// Back returns true when it steps the WebView back.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// Home steps back once to the first page, though canGoBack still answers true
		shadowOf(page).clickMenuItem(51);
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		// Item 54 reloads the page.
		shadowOf(page).clickMenuItem(54);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void linksAndErrors() throws Exception {
		WebViewActivity page = open(server.url() + "/wiki/Physics", true);
		WebView web = page.webView;
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the tel link went to the dialer instead of being loaded.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		// False leaves the link to the WebView itself, and the activity stays open.
		assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "/wiki/History"));
		assertFalse(page.isFinishing());
		client.shouldOverrideUrlLoading(web, server.url() + "/x?$NMW_TRANS$=close");
		assertTrue(page.isFinishing());

		WebViewActivity other = open(server.url() + "/wiki/Physics", true);
		// An error report, here 403, finishes the activity.
		shadowOf(other.webView).getWebViewClient().onReceivedError(other.webView, 403, "forbidden", "u");
		assertTrue(other.isFinishing());
	}
}
