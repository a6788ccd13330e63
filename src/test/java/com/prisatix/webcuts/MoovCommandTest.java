/*
 * Tests links carrying a MOOV_CMD query parameter, which the tab web views and the map screen
 * intercept. Parsing splits the command name from the target URL. The featured tab's WebViewClient
 * then runs the map, reset and browser commands, and each test reads the started activities
 * through nextStarted(). The map screen test builds its points from the test server. It then
 * drives the overlay and the map's own WebViewClient with a tap and with cross-domain, photo and
 * close links.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.prisatix.quickpedia.wikipedia;

import org.junit.Test;

public class MoovCommandTest extends AppTestCase {

	/**
	 * Selects the "featured" tab first, because getCurrentView only returns that tab's WebView
	 * while it is the current tab; callers take the same current view as the WebView argument.
	 */
	private WebViewClient featuredClient(wikipedia tabs) {
		tabs.getTabHost().setCurrentTabByTag("featured");
		return shadowOf((WebView) tabs.getTabHost().getCurrentView()).getWebViewClient();
	}

	@Test
	public void parseSplitsNameAndTarget() {
		assertFalse(MoovCommand.isMoovCommand("http://h/map/points.xml?q=1"));
		// Removing the only parameter also drops the "?", so the target is the bare path with no
		// empty query left behind.
		MoovCommand mc = MoovCommand.parseCommand("http://h/map/points.xml?MOOV_CMD=map");
		assertEquals("map", mc.name);
		assertEquals("http://h/map/points.xml", mc.target);
		// A command in the middle of the query is cut out with one of its separators, leaving
		// "a=1&b=2" joined by a single "&".
		mc = MoovCommand.parseCommand("http://h/p?a=1&MOOV_CMD=browser&b=2");
		assertEquals("browser", mc.name);
		assertEquals("http://h/p?a=1&b=2", mc.target);
	}

	@Test
	public void mapLinkOpensTheMapWithTheServersPoints() throws Exception {
		wikipedia tabs = launch();
		WebViewClient client = featuredClient(tabs);
		WebView web = (WebView) tabs.getTabHost().getCurrentView();
		// True means the WebView does not load the link itself; the map opens after a background
		// fetch of the points, hence the wait for a started activity.
		assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/map/points.xml?MOOV_CMD=map"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent map = nextStarted();
		assertEquals(MoovMapActivity.class.getName(), map.getComponent().getClassName());
		Parcelable[] points = map.getParcelableArrayExtra(MoovMapActivity.MAP_POINTS);
		assertEquals(2, points.length);
		assertEquals("<b>Eiffel Tower</b> Paris", ((MapPoint) points[0]).getHtml());

		// no points, no map
		int served = server.requests.size();
		// The request count taken above lets the wait tell when this link's fetch has reached the
		// server; the pause and main-looper idle then let any result posted afterwards run before
		// the null check.
		featuredClient(tabs).shouldOverrideUrlLoading(web, server.url() + "/wiki/Nothing?MOOV_CMD=map");
		waitFor(() -> server.requests.size() > served);
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(nextStarted());
	}

	@Test
	public void mapCentresOnThePointsAndShowsTheTappedOne() throws Exception {
		launch();
		MapPoint[] points = MoovMapActivity.getMapPoints(app, server.url() + "/map/points.xml");
		MoovMapActivity map = (MoovMapActivity) start(new Intent(app, MoovMapActivity.class).putExtra(MoovMapActivity.MAP_POINTS, points));
		MapView view = (MapView) map.findViewById(R.id.map);
		MapController controller = view.getController();
		// With Paris at 48858400 and London at 51500700 microdegrees, the span is 2642300 and the
		// centre is 50179550, each checked within 2.
		assertEquals(51500700 - 48858400, controller.getLatitudeSpan(), 2);
		assertEquals((48858400 + 51500700) / 2, controller.getCenter().getLatitudeE6(), 2);
		// The first point's HTML is shown as soon as the map opens.
		assertEquals("<b>Eiffel Tower</b> Paris", shadowOf(map.webview).getLastLoadDataWithBaseURL().data);

		ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) view.getOverlays().get(0);
		GeoPoint second = overlay.getItem(1).getPoint();
		// Tapping item 1's own point selects it and replaces the shown HTML with Big Ben's.
		assertTrue(overlay.onTap(second, view));
		assertEquals("<b>Big Ben</b> London", shadowOf(map.webview).getLastLoadDataWithBaseURL().data);

		// a cross-domain link in the point's page loads that page under its own address
		WebViewClient client = shadowOf(map.webview).getWebViewClient();
		// The real URL follows "/NMW_TRANS/" in the path and becomes the base URL of the data that
		// is loaded.
		client.shouldOverrideUrlLoading(map.webview, "http://other.example/NMW_TRANS/" + server.url() + "/wiki/History");
		assertEquals(server.url() + "/wiki/History", shadowOf(map.webview).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(map.webview).getLastLoadDataWithBaseURL().data.contains("study of the past"));

		// a photo link opens the upload screen only; a close link only closes the map
		client.shouldOverrideUrlLoading(map.webview, server.url() + "/upload?app=wikipedia$NMW_TRANS$=photo");
		assertEquals(PhotoUploadActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
		client.shouldOverrideUrlLoading(map.webview, server.url() + "/x?$NMW_TRANS$=close");
		assertTrue(map.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void resetEmptiesTheCacheAndRestartsTheTabs() throws Exception {
		wikipedia tabs = launch();
		waitFor(() -> count("cache") > 0);
		WebViewClient client = featuredClient(tabs);
		WebView web = (WebView) tabs.getTabHost().getCurrentView();
		// The earlier wait makes sure the cache has rows, so reaching zero shows that this command
		// cleared it.
		client.shouldOverrideUrlLoading(web, server.url() + "/x?MOOV_CMD=reset_tabs_and_cache");
		waitFor(() -> count("cache") == 0);
		assertTrue(tabs.isFinishing());
		Intent restart = nextStarted();
		assertEquals(wikipedia.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void browserOpensTheTarget() throws Exception {
		wikipedia tabs = launch();
		WebViewClient client = featuredClient(tabs);
		WebView web = (WebView) tabs.getTabHost().getCurrentView();
		client.shouldOverrideUrlLoading(web, "http://example.org/page?MOOV_CMD=browser");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The MOOV_CMD parameter is stripped, so the browser receives the plain target.
		assertEquals("http://example.org/page", view.getDataString());
	}
}
