/*
 * Tests launching the Quickpedia tab activity, first with the tab XML bundled in the app and then
 * with the XML it downloaded. It covers which tab opens first and on the next start, the upgrade
 * check against the server's build list, and the clearing of the cache on exit. Setting the
 * database handle to null between launches makes the next launch open the database again.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.prisatix.quickpedia.wikipedia;
import com.prisatix.webcuts.magictable.MagicTableManager;
import com.prisatix.webcuts.magictable.Tab;
import com.prisatix.webcuts.parser.HandlerFactory;
import com.prisatix.webcuts.parser.HandlerFactoryTest;
import com.prisatix.webcuts.sql.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestCase {

	/**
	 * Joins the titles with a trailing comma, for example "Search,Featured,Browse,".
	 */
	private String tabTitles() {
		StringBuilder titles = new StringBuilder();
		for (Tab t : MagicTableManager.getInstance().getMagicTable().getTabs())
			titles.append(t.getTitle()).append(',');
		return titles.toString();
	}

	@Test
	public void firstLaunchBuildsTabsFromHomeXmlAndOpensSearchTab() throws Exception {
		wikipedia tabs = launch();
		assertEquals("Quickpedia", tabs.getTitle());
		// These three tabs come from the bundled XML, before any download.
		assertEquals("Search,Featured,Browse,", tabTitles());
		assertEquals("search", tabs.getTabHost().getCurrentTabTag());
		Intent search = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("search")).getContentAsIntent();
		assertEquals(SmartListActivity.class.getName(), search.getComponent().getClassName());
		// The search tab opens the smart list with id 14 and the URL pattern /wiki/%@.
		assertEquals(14, search.getIntExtra(SmartListActivity.SMARTLIST_ID, 0));
		assertEquals("/wiki/%@", search.getStringExtra(SmartListActivity.SMARTLIST_URL));
		// no data provider installed: the download dialog shows
		Dialog first = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Download Moov", shadowOf(first).getTitle());
	}

	@Test
	public void nextStartOpensTheLastUsedTab() throws Exception {
		ActivityController<wikipedia> first = Robolectric.buildActivity(wikipedia.class).setup();
		first.get().getTabHost().setCurrentTabByTag("browse");
		first.pause().stop().destroy();
		DBUtil.db = null;
		// The tab chosen before destroy is remembered, so the next launch opens browse rather than
		// search.
		assertEquals("browse", launch().getTabHost().getCurrentTabTag());
	}

	@Test
	public void coldStartUsesTheTabXmlDownloadedBefore() throws Exception {
		launch();
		waitFor(() -> count("cache") > 0);
		DBUtil.db = null; // a new process
		launch();
		// Upload comes only from the tab XML cached by the first launch.
		assertEquals("Search,Featured,Browse,Upload,", tabTitles());
	}

	@Test
	public void newerBuildOnTheServerShowsTheUpgradeDialog() throws Exception {
		MagicTableActivity tabs = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Upgrade Available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(upgrade.isShowing());
		assertEquals("Faster search and a new Upload tab", shadowOf(upgrade).getMessage());
		// The build query names the device, the model and the app.
		assertTrue(server.requests.toString().contains("/builds.xml?device=android&model=G1&app=wikipedia"));

		// builds without a version, or with one that is no number, are passed over
		tabs.upgradeMessage = null;
		new RuntimeUpdates(tabs) {
			// Parses a fixed reply in place of the server's, where only the third build has a
			// numeric version; its update_note becomes the message.
			public Vector parseBuilds(InputStream is) {
				String reply = "<builds><build><link>/a.apk</link></build><build><version>new</version></build>"
						+ "<build><version>120</version><update_note>Lists load faster</update_note></build></builds>";
				return super.parseBuilds(new ByteArrayInputStream(reply.getBytes()));
			}
		}.run();
		// Runs any work the check posted to the main thread before the message is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Lists load faster", tabs.upgradeMessage);
	}

	@Test
	public void exitClearsTheCache() throws Exception {
		ActivityController<wikipedia> tabs = Robolectric.buildActivity(wikipedia.class).setup();
		waitFor(() -> count("cache") > 0);
		tabs.pause().stop().destroy();
		// Destroying the tab activity empties the cache table, polled because this may finish on
		// another thread.
		waitFor(() -> count("cache") == 0);
	}

	@Test
	public void handlerFactoryTestParsesHomeXml() throws Exception {
		new HandlerFactoryTest().test(app);
		// HandlerFactory keeps the parsed table in a static field, read here for three tabs and a
		// first-launch action of switchTab.
		assertEquals(3, HandlerFactory.magicTable.getTabs().length);
		assertEquals("switchTab", HandlerFactory.magicTable.getFirstLaunchEvent().getAction());
	}
}
