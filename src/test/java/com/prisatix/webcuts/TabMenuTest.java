/*
 * Tests the options menu and key handling of the tab activities. The menu offers Help and
 * Settings. It adds Reload on a web tab and Notification when a tab has a settings element, and
 * items are clicked by id. Typing SETTINGS_KEYWORD opens the server settings screen, and the URL
 * saved there survives a reload of the stored keys.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.prisatix.quickpedia.wikipedia;
import com.prisatix.webcuts.sql.DBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class TabMenuTest extends AppTestCase {

	/**
	 * Joins the item titles with a trailing comma so a whole menu compares as one string.
	 */
	private String titles(RoboMenu menu) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			s.append(menu.getItem(i).getTitle()).append(',');
		return s.toString();
	}

	@Test
	public void menuOpensHelpSettingsAndReloads() throws Exception {
		wikipedia tabs = launch();
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onPrepareOptionsMenu(menu);
		// Before the featured tab is selected, only Help and Settings are offered.
		assertEquals("Help,Settings,", titles(menu));

		tabs.getTabHost().setCurrentTabByTag("featured");
		tabs.onPrepareOptionsMenu(menu);
		assertEquals("Help,Settings,Reload,", titles(menu));
		// Item 54 reloads the current tab's WebView.
		shadowOf(tabs).clickMenuItem(54);
		android.webkit.WebView web = (android.webkit.WebView) tabs.getTabHost().getCurrentView();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).pushEntryToHistory(server.url() + "/wiki/Main_Page");
		shadowOf(web).pushEntryToHistory(server.url() + "/wiki/History");
		shadowOf(web).setCanGoBack(true);
		// Item 51 steps the WebView back once its history allows it.
		assertTrue(shadowOf(tabs).clickMenuItem(51));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// Item 53 opens help in FBWebViewActivity and item 55 opens Preferences.
		shadowOf(tabs).clickMenuItem(53);
		Intent help = nextStarted();
		assertEquals(FBWebViewActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra(FBWebViewActivity.URL_STR).startsWith("http://"));
		shadowOf(tabs).clickMenuItem(55);
		assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void notificationMenuComesWithASettingsTab() throws Exception {
		String xml = "<magictable version=\"1.0\" title=\"Social\" id=\"social\" icon=\"star_big_on.png\">"
				+ "<tab id=\"news\" title=\"News\" icon=\"star_big_on.png\"><webview href=\"/wiki/Main_Page\" /><settings setting_url=\"" + server.url()
				+ "/notifications\" close_url=\"done\" /></tab><eventmap /></magictable>";
		SearchTab tabs = startTabs("Social", xml);
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onPrepareOptionsMenu(menu);
		assertEquals("Help,Settings,Notification,Reload,", titles(menu));
		// The settings element's setting_url and close_url end up in Facebook's static fields.
		assertEquals(server.url() + "/notifications", Facebook.FACEBOOK_URL);
		assertEquals("done", Facebook.CLOSE_URL);
		// Item 52 opens FBSettingActivity.
		shadowOf(tabs).clickMenuItem(52);
		assertEquals(FBSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void typingTheKeywordOpensServerSettings() throws Exception {
		wikipedia tabs = launch();
		for (char c : MagicTableActivity.SETTINGS_KEYWORD.toCharArray()) {
			// getEvents returns the events for typing the character, and only the first one,
			// events[0], is passed to onKeyDown.
			KeyEvent[] events = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { c });
			tabs.onKeyDown(events[0].getKeyCode(), events[0]);
		}
		Intent settings = nextStarted();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		EditText url = (EditText) screen.get().findViewById(R.id.serverEntry);
		// The screen starts out showing the current server URL.
		assertEquals(server.url(), url.getText().toString());
		url.setText("http://localhost:1");
		// Pausing saves the new URL; clearing the statics and launching again shows it was stored
		// and not only kept in memory.
		screen.pause();
		DBUtil.db = null;
		Constants.keyvalues = new String[12];
		launch();
		assertEquals("http://localhost:1", Constants.getServerUrl());
	}
}
