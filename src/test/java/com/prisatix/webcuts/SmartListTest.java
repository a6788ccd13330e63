/*
 * Tests the smart list search tab, its parsing and its caching. Typed text goes to the test server
 * as a query, and the reply fills the list. A click opens the entry's page and raises its
 * usedCount in the smartlist table, and that count orders the cached list. parseSmartList is
 * checked on full, truncated and failing streams and on repeated entries.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.prisatix.webcuts.sql.DatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class SmartListTest extends AppTestCase {

	private SmartListActivity openSearch() throws Exception {
		return (SmartListActivity) openTab(launch(), "search");
	}

	/**
	 * Waits until the list has rows and the server has seen this exact query, with spaces encoded
	 * as %20, so rows from an earlier query are not taken for this one.
	 */
	private void type(SmartListActivity list, String text) throws Exception {
		((EditText) list.findViewById(R.id.userText)).setText(text);
		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0
				&& server.requests.toString().contains("query=" + text.replace(" ", "%20")));
	}

	private String row(SmartListActivity list, int i) {
		return String.valueOf(((ListView) list.findViewById(R.id.list)).getAdapter().getItem(i));
	}

	/**
	 * Reads usedCount straight from the database; a string with no row counts as 0.
	 */
	private int usedCount(String string) {
		Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
				"select usedCount from smartlist where string=?", new String[] { string });
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	@Test
	public void typingSearchesTheServerAndAClickOpensThePage() throws Exception {
		SmartListActivity list = openSearch();
		type(list, "alb ein");
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Albert Einstein", row(list, 0));
		rows.performItemClick(null, 0, 0);
		Intent page = nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.url() + "/wiki/Albert_Einstein", page.getStringExtra(WebViewActivity.URL_STRING));
		// The click both opened the page and recorded one use.
		assertEquals(1, usedCount("Albert Einstein"));
		// a one-letter last word filters too: the kept "Albert Einstein" has no word on "t"
		type(list, "a t");
		waitFor(() -> rows.getAdapter().getCount() == 1 && row(list, 0).equals("Alan Turing"));
		type(list, "Isaac");
		waitFor(() -> row(list, 0).equals("Isaac Newton"));
	}

	@Test
	public void mostUsedEntriesComeFirst() throws Exception {
		SmartListActivity list = openSearch();
		type(list, "a");
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Alan Turing is clicked twice and Albert Einstein once, so a usedCount of 2 against 1
		// should put Alan Turing first in cached list 14.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < rows.getAdapter().getCount(); j++)
				if (row(list, j).equals("Alan Turing"))
					rows.performItemClick(null, j, j);
		}
		for (int j = 0; j < rows.getAdapter().getCount(); j++)
			if (row(list, j).equals("Albert Einstein"))
				rows.performItemClick(null, j, j);
		assertEquals(2, usedCount("Alan Turing"));
		SmartList cached = SmartListManager.getInstance(list).getCachedSmartList(14, list);
		assertEquals("Alan Turing", cached.getString(0));
		assertEquals("Albert Einstein", cached.getString(1));
	}

	@Test
	public void searchButtonAndEnterKeyOpenTheDefaultAction() throws Exception {
		SmartListActivity list = openSearch();
		EditText text = (EditText) list.findViewById(R.id.userText);
		type(list, "turing");
		((Button) list.findViewById(R.id.searchButton)).performClick();
		// The search button runs the default action with the typed text, here /search?q=turing.
		assertEquals(server.url() + "/search?q=turing", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(server.url() + "/wiki/Alan_Turing", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
		assertEquals("Quickpedia", Constants.APP_NAME);
		// Enter in the text field runs the same default action as the search button.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(server.url() + "/search?q=turing", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
		text.setText(" ");
		// Text of a single space starts nothing on Enter.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull(nextStarted());
	}

	@Test
	public void parseSmartListReadsItemsTypeVersionAndDate() throws Exception {
		SmartListManager manager = SmartListManager.getInstance(null);
		String reply = "<results><cache_type>1</cache_type><version>2.5</version>"
				+ "<item><s>Alan Turing</s><v>Alan_Turing</v><c>http://h/p.png</c></item>"
				+ "<item><s>Marie Curie</s><v>Marie_Curie</v></item><valid_until>1234</valid_until></results>";
		SmartList list = manager.parseSmartList(new ByteArrayInputStream(reply.getBytes("UTF-8")));
		assertEquals(2, list.getSize());
		assertEquals("Alan Turing", list.getString(0));
		assertEquals("Alan_Turing", list.getValue(0));
		assertEquals("http://h/p.png", list.getUrl(0));
		assertEquals("Marie_Curie", list.getValue(1));
		// An item without a c element gives an empty URL.
		assertEquals("", list.getUrl(1));
		assertEquals(SmartList.CACHABLE_SMARTLIST, list.getCacheType());
		assertEquals("2.5", list.getVersion());
		assertEquals(1234L, list.getDate());

		String broken = "<results><item><s>Alan Turing</s><v>Alan_Turing</v></item><item><s>Bro";
		SmartList partial = manager.parseSmartList(new ByteArrayInputStream(broken.getBytes("UTF-8")));
		// A reply cut off inside an item keeps the items completed before the cut.
		assertEquals(1, partial.getSize());

		// a read that fails midway gives no list
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream(broken.getBytes("UTF-8")), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// The SequenceInputStream yields the truncated reply and then throws, and the IOException
		// makes parseSmartList return null instead of a partial list.
		assertNull(manager.parseSmartList(cut));

		// only an entry with the same string and value is a repeat
		String pairs = "<results><item><s>a</s><v>1</v></item><item><s>b</s><v>2</v></item>"
				+ "<item><s>a</s><v>2</v><c>http://h/a2.png</c></item><item><s>a</s><v>1</v></item></results>";
		SmartList crossed = manager.parseSmartList(new ByteArrayInputStream(pairs.getBytes("UTF-8")));
		// Of the four items only the last repeats one already seen, (a,1), so three remain; "a"
		// with value 2 is kept.
		assertEquals(3, crossed.getSize());

		// an adapter updated to another list filters and answers from that list
		SmartListFilteredListAdapter adapter = new SmartListFilteredListAdapter(partial, false);
		adapter.setFilter("", SmartList.NON_CACHABLE_SMARTLIST);
		// update swaps in the other list; with the empty filter set before, it gives no filtered
		// rows.
		adapter.update(0, crossed);
		assertEquals(0, adapter.getFilteredSize());
		adapter.setFilter("a", SmartList.NON_CACHABLE_SMARTLIST);
		// With filter "a" the rows are (a,1) and (a,2), so index 1 carries a2's URL.
		assertEquals("http://h/a2.png", adapter.getU(1));
	}

	@Test
	public void cachedListKeepsItsCacheType() throws Exception {
		SmartListActivity list = openSearch();
		SmartList sm = new SmartList();
		sm.setSmartListId(7);
		sm.setCacheType(SmartList.CACHABLE_SMARTLIST);
		sm.addEntry("Physics", "Physics", "physics.png");
		SmartListManager manager = SmartListManager.getInstance(list);
		manager.addSmartList(sm, list);
		// Adding and reading back through the manager keeps the list's cache type and each entry's
		// URL.
		SmartList cached = manager.getCachedSmartList(7, list);
		assertEquals(SmartList.CACHABLE_SMARTLIST, cached.getCacheType());
		assertEquals("physics.png", cached.getUrl(0));
		assertTrue(count("smartlist") >= 1);
	}
}
