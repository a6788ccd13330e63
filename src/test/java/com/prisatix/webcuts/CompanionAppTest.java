/*
 * Runs as the companion app on its local database. It stores an app row, raises its order, opens
 * its smart list and searches, then checks that tapping the single result starts the tabs with the
 * app's name, its tab XML and the result's page URL. It ends by checking that setting a cookie
 * twice for one host leaves one row holding the latest value.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;
import com.prisatix.webcuts.sql.NativeDBUtil;

import org.junit.Test;

/** The companion app itself keeps the apps and cookies in its own database. */
public class CompanionAppTest extends AppTestCase {

	@Test
	public void appRowOpensItsSmartListAndItsTabs() throws Exception {
		NativeDBUtil.open(new DatabaseHelper(app));
		Constants.APP_NAME = "Moov";
		ContentValues row = new ContentValues();
		row.put("title", "Quickpedia");
		row.put("orderby", 1);
		row.put("smartlistid", 14);
		// %@ is replaced by the chosen value, which the URL check below shows as
		// /wiki/Marie_Curie.
		row.put("smartlisturl", "/wiki/%@");
		row.put("smartlisttype", 0);
		row.put("dufaultaction", "/search?q=%@");
		row.put("content", "<magictable/>");
		DBUtil.db.insertApps(row);
		DBUtil.db.updateAppsOrder("Quickpedia");
		Cursor apps = DBUtil.db.queryApps(null, null, null, null);
		apps.moveToFirst();
		// The order was stored as 1 and reads 2 after updateAppsOrder.
		assertEquals(2, apps.getInt(2));
		long id = apps.getLong(0);
		apps.close();

		SmartListActivity list = (SmartListActivity) start(new Intent(app, SmartListActivity.class).putExtra(SmartListActivity.ROW_ID, id));
		assertEquals(14, list._smartListId);
		((EditText) list.findViewById(R.id.userText)).setText("curie");
		ListView rows = (ListView) list.findViewById(R.id.list);
		// The list fills on a background thread, so the test polls until it shows exactly one row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		Intent tabs = nextStarted();
		assertEquals(SearchTab.class.getName(), tabs.getComponent().getClassName());
		assertEquals("Quickpedia", tabs.getStringExtra(SmartListActivity.APP_NAME));
		assertEquals("<magictable/>", tabs.getStringExtra(SmartListActivity.TAB_CONTENT));
		// The smart list URL is resolved against the server, with the chosen row's value in place
		// of %@.
		assertEquals(server.url() + "/wiki/Marie_Curie", tabs.getStringExtra(WebViewActivity.URL_STRING));

		DBUtil.db.setCookie("127.0.0.1", "session=s9");
		DBUtil.db.setCookie("127.0.0.1", "session=s10");
		assertEquals("session=s10", DBUtil.db.getCookie("127.0.0.1"));
		// One cookie row per host: the second setCookie replaced the first value.
		assertTrue(count("cookie") == 1);
	}
}
