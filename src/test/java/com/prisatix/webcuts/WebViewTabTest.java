/*
 * Drives the app's web-view tabs under Robolectric against the local content server. Each test
 * starts the app with launch() or startTabs() from the base case and selects a tab. It then reads
 * what the shadowed WebView was told to load, or calls the WebView's JavaScript bridge,
 * WebViewClient and WebChromeClient directly. nextStarted() gives the intents the app started in
 * response, and the test checks those along with the dialogs and loads that follow.
 */
package com.prisatix.webcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.prisatix.quickpedia.wikipedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewTabTest extends AppTestCase {

	/**
	 * Selecting the "featured" tag makes that tab's content the current view; the cast assumes it
	 * is a WebView and fails otherwise.
	 */
	private WebView featured(wikipedia tabs) {
		tabs.getTabHost().setCurrentTabByTag("featured");
		return (WebView) tabs.getTabHost().getCurrentView();
	}

	@Test
	public void webViewTabLoadsItsPageOnTheServer() throws Exception {
		WebView web = featured(launch());
		assertEquals(server.url() + "/wiki/Main_Page", shadowOf(web).getLastLoadedUrl());

		// a page's script opens a smart list; a row opens the script's action URL
		MagicTableActivity.BoundObject bridge = (MagicTableActivity.BoundObject) shadowOf(web).getJavascriptInterface("smartlist");
		// The templates carry %@ where the chosen row's value goes: typing "ein" leaves one row,
		// and its value fills "/wiki/%@" to give server.url() + "/wiki/Albert_Einstein".
		bridge.run(14, "/wiki/%@", "/search?q=%@", "from=js");
		SmartListActivity list = (SmartListActivity) start(nextStarted());
		((EditText) list.findViewById(R.id.userText)).setText("ein");
		ListView rows = (ListView) list.findViewById(R.id.list);
		// The list fills asynchronously from the server, so the test waits until an adapter exists
		// and holds exactly the one matching row before clicking it.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		assertEquals(server.url() + "/wiki/Albert_Einstein", nextStarted().getStringExtra(WebViewActivity.URL_STRING));

		// a page from elsewhere gets nothing from the bridge
		web.loadUrl("http://other.example/page");
		// The same call after the WebView last loaded a page off the server must start nothing, so
		// the bridge's answer depends on the page last loaded.
		bridge.run(14, "/wiki/%@", "/search?q=%@", "from=js");
		assertNull(nextStarted());
	}

	@Test
	public void autoReloadTabLoadsAnAbsoluteAddressAsItIs() throws Exception {
		String xml = "<magictable version=\"1.0\" title=\"News\" id=\"news\" icon=\"star_big_on.png\">"
				+ "<tab id=\"home\" title=\"Home\" icon=\"star_big_on.png\"><webview href=\"/wiki/Main_Page\" /></tab>"
				+ "<tab id=\"news\" title=\"News\" icon=\"star_big_on.png\" snapToRoot=\"true\"><webview href=\"http://other.example/news\" /></tab>"
				+ "<eventmap /></magictable>";
		SearchTab tabs = startTabs("News", xml);
		tabs.getTabHost().setCurrentTabByTag("news");
		// A full http address is loaded unchanged rather than joined to the server URL, even on a
		// snapToRoot tab.
		assertEquals("http://other.example/news", shadowOf((WebView) tabs.getTabHost().getCurrentView()).getLastLoadedUrl());
	}

	@Test
	public void linksAreHandledByKind() throws Exception {
		wikipedia tabs = launch();
		WebView web = featured(tabs);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

		// True means the client handled the link itself; the mailto query becomes the subject and
		// text extras and only the address stays as the data.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c?subject=Hi&body=Text"));
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.c", mail.getDataString());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The $NMW_TRANS$ marker and everything after it are cut off, and the rest is handed to
		// the photo upload activity as its URL.
		assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/upload?app=wikipedia$NMW_TRANS$=photo"));
		Intent upload = nextStarted();
		assertEquals(PhotoUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(server.url() + "/upload?app=wikipedia", upload.getStringExtra(PhotoUploadActivity.UPLOAD_URL));

		// With /NMW_TRANS/ followed by a server address, the client fetches that address and shows
		// the body through loadDataWithBaseURL; the Physics text proves the body came from the
		// server.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/NMW_TRANS/" + server.url() + "/wiki/Physics"));
		assertEquals(server.url() + "/wiki/Physics", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("science of matter"));

		// The $NMW_LOC$ marker is replaced by "&nmw_noloc=t&", turning "?$NMW_LOC$q=x" into
		// "?&nmw_noloc=t&q=x".
		assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "/search?$NMW_LOC$q=x"));
		assertEquals(server.url() + "/search?&nmw_noloc=t&q=x", shadowOf(web).getLastLoadedUrl());

		client.onReceivedError(web, 404, "not found", server.url() + "/nothing");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The server has not found anything"));
	}

	@Test
	public void javascriptConfirmAsksTheUser() throws Exception {
		WebView web = featured(launch());
		final boolean[] confirmed = { false };
		// The receiver records the answer the dialog gives back, so the test can read what
		// confirm() returned.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed[0] = r.getResult();
			}
		}) {
		};
		// True tells the WebView the client shows its own dialog, whose title is the script's
		// message.
		assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "u", "Leave the page?", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the page?", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the recorded answer is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);

		// the next question shows its own text
		assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "u", "Delete the note?", result));
		// The same JsResult is reused; the latest dialog must carry the second message, not the
		// first.
		assertEquals("Delete the note?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
