/*
 * Tests that smart list rows with has_icon show a photo downloaded into the test's temporary
 * folder, or the no_photo drawable for an entry without one. The test waits for the download and
 * for the SmartListAdapter before it builds the three rows.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class SmartListPhotoTest extends AppTestCase {
	static final String PEOPLE = "<magictable version=\"1.0\" title=\"People\" id=\"people\" icon=\"star_big_on.png\">"
			+ "<tab id=\"people\" title=\"People\" icon=\"star_big_on.png\" smartlist_id=\"20\" smartlist_cache_type=\"1\""
			+ " smartlist_action_url_format=\"/wiki/%@\" has_icon=\"true\" /><eventmap /></magictable>";

	@Test
	public void rowsShowTheDownloadedPhotoOrThePlaceholder() throws Exception {
		SearchTab tabs = startTabs("People", PEOPLE);
		SmartListActivity list = (SmartListActivity) openTab(tabs, "people");
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Rows are read only once the adapter is a SmartListAdapter and a downloaded photo is on
		// disk.
		waitFor(() -> new File(tmp.getRoot(), "Isaac_Newton.jpg").exists() && rows.getAdapter() instanceof SmartListAdapter);
		waitFor(() -> rows.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			String label = ((TextView) row.findViewById(R.id.smart_text)).getText().toString();
			// getCreatedFromResId tells which drawable resource the row's icon was made from.
			int resource = shadowOf(((ImageView) row.findViewById(R.id.favicon)).getDrawable()).getCreatedFromResId();
			if (label.equals("Marie Curie"))
				assertEquals(R.drawable.no_photo, resource);
			else
				assertNotEquals(R.drawable.no_photo, resource);
		}
		assertTrue(new File(tmp.getRoot(), "Albert_Einstein.jpg").exists());
	}
}
