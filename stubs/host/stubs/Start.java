/*
 * Host stand-in: does what the device does to start the app, under Robolectric. It runs the
 * content server stand-in on a free loopback port, points the app at it through the app's own
 * settings (debug key 11, server URL key 9), launches the launcher activity, starts the open tab's
 * activity from its recorded intent as a real TabHost would, and prints what the screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.prisatix.quickpedia.wikipedia;
import com.prisatix.webcuts.magictable.MagicTableManager;
import com.prisatix.webcuts.magictable.Tab;
import com.prisatix.webcuts.sql.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start();
		try {
			SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
			db.execSQL("replace into keyvalue(key, keyvalue) values (?, ?)", new Object[] { DatabaseHelper.SERVERURL_KEY, server.url() });
			db.execSQL("replace into keyvalue(key, keyvalue) values (?, ?)", new Object[] { DatabaseHelper.LOG_KEY, "true" });
			db.close();

			wikipedia app = Robolectric.buildActivity(wikipedia.class).setup().get();
			settle();
			System.out.println("Title: " + app.getTitle());
			TabHost tabHost = app.getTabHost();
			for (Tab t : MagicTableManager.getInstance().getMagicTable().getTabs())
				System.out.println((t.getId().equals(tabHost.getCurrentTabTag()) ? " [*] " : " [ ] ") + t.getTitle());
			for (Dialog d : ShadowDialog.getShownDialogs())
				System.out.println("Dialog: " + shadowOf(d).getTitle());

			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tabHost.getCurrentTabTag())).getContentAsIntent();
			if (intent != null) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity tab = Robolectric.buildActivity(cls, intent).setup().get();
				settle();
				print(tab.getWindow().getDecorView());
			} else {
				print(tabHost.getCurrentView());
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * On a device the main looper runs by itself; here it is paused, so it is idled ten times with
	 * 100 ms pauses to let background loads post their results.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View v) {
		if (v instanceof WebView) {
			System.out.println("Page: " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			System.out.println("Rows: " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()));
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				System.out.println("  " + list.getAdapter().getItem(i));
		} else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			System.out.println("Text: " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
