/*
 * Shows a page in a WebView, either fetched from an address or rendered from an HTML string passed
 * in the starting Intent, and sends clicked links through a custom client. onCreate reads the
 * Intent extras, passes the text through Utilities.addLocationToURL, may register the activity
 * with TabHistoryManager, and then loads the page. The client intercepts links in several ways:
 * MoovCommand links run a command, and marker strings in the address start a photo upload, close
 * the screen or load a page from CacheManager. Mailto and tel links open other apps, and location
 * markers reload the address with location added. A load error notifies the user, may reload the
 * tab named by an authenticationFailure event, and finishes the activity.
 */
package com.prisatix.webcuts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.prisatix.webcuts.magictable.Event;
import com.prisatix.webcuts.magictable.MagicTable;
import com.prisatix.webcuts.magictable.MagicTableManager;

import java.util.StringTokenizer;

/**
 * An activity that shows a webpage inside the application.
 */
public class WebViewActivity extends BaseWebViewActivity {
	/**
	 * Intent extra key for the text to show; it carries either an address or HTML markup, and
	 * IS_URL tells which.
	 */
	static public String URL_STRING = "url_string";
	static public String IS_URL = "is_url";
	boolean isTabActivity;
	boolean isURL; // true - url, false html string

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView.setWebViewClient(_webViewClient);
		String url = getIntent().getStringExtra(URL_STRING);
		url = Utilities.addLocationToURL(url, this, false);
		// Defaults to true, so an Intent without this extra is treated as an address.
		isURL = getIntent().getBooleanExtra(IS_URL, true);
		setProgressBarIndeterminateVisibility(true);
		// The activity adds itself to the tab history only when this flag is true; the key is a
		// literal here, not a constant.
		isTabActivity= getIntent().getBooleanExtra("is_tab_activity", false);
		
		if (isTabActivity){
			TabHistoryManager.getInstance().addHistory(this);
		}
		if (isURL) {
			webView.loadUrl(url);
		} else {
			// Here the extra holds HTML markup, which has also passed through addLocationToURL
			// above.
			webView.loadData(url, "text/html", "utf-8");
		}
	
	}

	private WebViewClient _webViewClient = new BaseWebViewClient(this) {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret;
			String MAILTO = "mailto:";
			String TEL = "tel:";
			String SUBJECT = "subject=";
			String BODY = "body=";
			if (MoovCommand.isMoovCommand(url)) {
				MoovCommand mc = MoovCommand.parseCommand(url);
				mc.runCommand(WebViewActivity.this);
				ret = true;
			} else {
				if (url.indexOf("$NMW_TRANS$=photo") >= 0) {
					Intent intent = new Intent();
					// Everything before the marker becomes the upload address, e.g.
					// "u$NMW_TRANS$=photo" gives "u".
					int index = url.indexOf("$NMW_TRANS$=photo");
					String uploadUrl = url.substring(0, index);
					intent.setClass(WebViewActivity.this,
							PhotoUploadActivity.class);
					intent.putExtra("uploadurl", uploadUrl);
					startActivity(intent);
					return true;
				}
				if (url.indexOf("$NMW_TRANS$=close") > 0) {
					// finish() does not return, so the checks below still run for this same link.
					finish();
				}
				if (url.indexOf("/NMW_TRANS/") >= 0) {//handle cross domain transfer
					int index = url.indexOf("/NMW_TRANS/");
					// Takes the text after the marker, e.g. "x/NMW_TRANS/y" gives "y", and fetches
					// that page through CacheManager.
					String newUrl = url.substring(index + "/NMW_TRANS/".length());
					String page = CacheManager.getPage(newUrl, WebViewActivity.this);
					// the page keeps its own address as its origin
					view.loadDataWithBaseURL(newUrl, page, "text/html", "utf-8", null);
					ret = true;
				} else if (url.startsWith(MAILTO)) {
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
					// Splits at "?" and uses the first part as the Intent data, so
					// "mailto:someone?subject=Hi%20you&body=Ok" yields subject "Hi you" and body
					// "Ok" after Uri.decode. A missing parameter is sent as an empty string.
					StringTokenizer stk = new StringTokenizer(url, "?");
					sendIntent.setData(Uri.parse(stk.nextToken()));
					String subject = "";
					String body = "";
					if (stk.hasMoreTokens()) {
						StringTokenizer stk1 = new StringTokenizer(stk.nextToken(),
								"&");
						while (stk1.hasMoreTokens()) {
							String token = stk1.nextToken();
							if (token.startsWith(SUBJECT))
								subject = Uri.decode(token.substring(SUBJECT.length()));
							else if (token.startsWith(BODY))
								body = Uri.decode(token.substring(BODY.length()));
						}
					}
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sendIntent.putExtra(Intent.EXTRA_TEXT, body);
					startActivity(sendIntent);
					ret = true;
				} else if (url.startsWith(TEL)) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(callIntent);
					ret = true;
				}// add location
				else if (url.indexOf("$NMW_LOC$") >= 0 || url.indexOf("%24NMW_LOC%24") >= 0) {
					view.loadUrl(Utilities.addLocationToURL(url,
							WebViewActivity.this, true));
					ret = true;
				} else {
					ret = false;
				}
			}
			return ret;

		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			NotificationUtil.notify(view.getContext(), errorCode);
			MagicTable mtb = MagicTableManager.getInstance().getMagicTable();
			if (mtb != null) {
				Event[] events = mtb.getEvents();
				if (events != null) {
					for (int i = 0; i < events.length; i++) {
						Event event = events[i];
						// For each event with this name, switches the tab host to the event's
						// target and reloads that tab's view when it is a WebView.
						if (event.getName().equals("authenticationFailure")) {
							MagicTableActivity mta = MagicTableManager._magicTableActivity;
							if (mta != null) {
								TabHost tHost = mta.getTabHost();
								tHost.setCurrentTabByTag(event.getTarget());
								View vw = tHost.getCurrentView();
								if (vw instanceof WebView) {
									WebView webView = (WebView) vw;
									webView.reload();
								}
							}
						}
					}
				}
			}
			
			finish();
			
		} // end onReceivedError
	}; // end WebViewClient
} // end WebViewActivity
