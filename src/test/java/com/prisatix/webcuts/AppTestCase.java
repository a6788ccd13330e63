/*
 * Base class for Robolectric tests of the app. Before each test it resets the statics the app
 * keeps between runs, drains the tab history, starts a content server, and writes the server URL
 * and the debug flag into the settings table; after each test it stops the server. Helpers build
 * activities from intents, read the activities that were started, poll the main looper for
 * background work, count table rows and install the data provider with the same two settings.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.TabHost;

import com.prisatix.quickpedia.wikipedia;
import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;
import stubs.DataProvider;

/**
 * A fresh process for each test: the app's statics reset, the content server stand-in running and
 * the app pointed at it through its own settings (debug key 11, server URL key 9).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Gives each test its own photo directory, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected ContentServer server;
	protected Application app;

	@Before
	public void startProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// With no database handle, the app opens the database again, as it does at a fresh start.
		DBUtil.db = null;
		// Twelve slots, so keys up to 11 fit.
		Constants.keyvalues = new String[12];
		Constants.HAS_CONTENT_PROVIDER = false;
		Constants.FACEBOOK_PHOTO_PATH = tmp.getRoot() + "/";
		MagicTableActivity.typeString = "";
		MagicTableActivity.IS_SEARCH_BAR = false;
		Facebook.FACEBOOK_URL = null;
		Facebook.CLOSE_URL = Constants.CLOSE_URL;
		// popHistory returns null once the history is empty, so this loop empties it.
		while (TabHistoryManager.getInstance().popHistory() != null)
			;
		server = ContentServer.start();
		// The settings are written before any activity starts, so the first launch already uses
		// the test server.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("replace into keyvalue(key, keyvalue) values (?, ?)", new Object[] { 9, server.url() });
		db.execSQL("replace into keyvalue(key, keyvalue) values (?, ?)", new Object[] { 11, "true" });
		db.close();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected wikipedia launch() {
		return Robolectric.buildActivity(wikipedia.class).setup().get();
	}

	/** Starts a tab's activity from its recorded intent, as a real TabHost does. */
	protected Activity openTab(MagicTableActivity tabs, String tag) throws Exception {
		TabHost host = tabs.getTabHost();
		host.setCurrentTabByTag(tag);
		// Reads back the intent the tab was registered with, then builds that activity itself.
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		return start(intent);
	}

	/** Starts the app's tabs from the given tab XML, under the given app name. */
	protected SearchTab startTabs(String appName, String xml) throws Exception {
		return (SearchTab) start(new Intent(app, SearchTab.class).putExtra("APP_NAME", appName).putExtra("TAB_CONTENT", xml));
	}

	protected Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name an explicit
		// activity class.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, for work done on background threads. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds with a 25 ms sleep, about ten seconds, then a last check that fails
		// with "timed out".
		for (int i = 0; i < 400; i++) {
			// Idling runs work posted to the main thread, such as runOnUiThread callbacks from
			// worker threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	protected int count(String table) {
		DatabaseHelper helper = new DatabaseHelper(app);
		// A new helper for each call, closed afterwards together with the cursor.
		Cursor c = helper.getReadableDatabase().rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		helper.close();
		return n;
	}

	/** Installs the companion app's data provider stand-in, which then holds the app's settings. */
	protected DataProvider installProvider() {
		ProviderInfo info = new ProviderInfo();
		info.authority = DataProvider.AUTHORITY;
		info.name = DataProvider.class.getName();
		info.packageName = app.getPackageName();
		// Registering the provider with the package manager lets content resolver calls for its
		// authority reach it.
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		DataProvider provider = Robolectric.buildContentProvider(DataProvider.class).create(info).get();
		Uri keyvalue = Uri.parse("content://" + DataProvider.AUTHORITY + "/keyvalue/google.com");
		// The same two settings as startProcess, inserted through the provider's keyvalue URI.
		for (Object[] kv : new Object[][] { { 9, server.url() }, { 11, "true" } }) {
			ContentValues values = new ContentValues();
			values.put("key", (Integer) kv[0]);
			values.put("keyvalue", (String) kv[1]);
			provider.insert(keyvalue, values);
		}
		return provider;
	}
}
