/*
 * Tests PageScreen, which lists a tab's pages as expandable groups or, given a path of ids joined
 * by ";", as the flat list of the node that the path reaches. A click on either list starts
 * WebViewActivity with the page URL under URL_STRING.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;

public class PageScreenTest extends AppTestCase {

	@Test
	public void groupsOpenTheirPagesAndLeavesOpenTheirOwn() throws Exception {
		PageScreen screen = (PageScreen) openTab(launch(), "browse");
		ExpandableListView list = screen.expandableListView;
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Science", list.getExpandableListAdapter().getGroup(0).toString());
		// a group with onclick has its own "All ..." row first
		assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("All Science", list.getExpandableListAdapter().getChild(0, 0).toString());

		// performItemClick takes flat positions: with group 0 expanded to three rows, position 0
		// is the Science group, 1 its "All Science" row, 2 and 3 its leaves, and 4 the second
		// group.
		View row = new View(screen);
		list.expandGroup(0);
		list.performItemClick(row, 1, 0);
		assertEquals(server.url() + "/wiki/Science", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
		list.performItemClick(row, 3, 2);
		assertEquals(server.url() + "/wiki/Biology", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
		list.performItemClick(row, 4, 1);
		// Position 4 is the second group, and clicking it opens its own page.
		assertEquals(server.url() + "/wiki/History", nextStarted().getStringExtra(WebViewActivity.URL_STRING));
	}

	@Test
	public void nestedPathShowsAFlatList() throws Exception {
		launch();
		// "browse;science" names the browse tab and then the science node inside it.
		Intent intent = new Intent(app, PageScreen.class).putExtra(PageScreen.PAGE_URL, "browse;science");
		PageScreen screen = (PageScreen) start(intent);
		ListView list = screen.listView;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Physics", list.getAdapter().getItem(0).toString());
		list.performItemClick(null, 0, 0);
		assertEquals(server.url() + "/wiki/Physics", nextStarted().getStringExtra(WebViewActivity.URL_STRING));

		// a path through a tab without pages, or through an id that is gone, shows no rows
		for (String path : new String[] { "featured;science", "browse;gone;physics" }) {
			screen = (PageScreen) start(new Intent(app, PageScreen.class).putExtra(PageScreen.PAGE_URL, path));
			assertEquals(0, screen.listView.getAdapter().getCount());
		}
	}
}
