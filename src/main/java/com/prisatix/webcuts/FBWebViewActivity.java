/*
 * Shows a web view that either renders HTML passed in the intent, resolved against the Facebook
 * base URL, or loads a URL passed in the intent. Its client finishes the activity on the close URL
 * or the desktop login URL and calls onPageLoaded after each page finishes.
 */
package com.prisatix.webcuts;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FBWebViewActivity extends BaseWebViewActivity 
{
	public static String CONTENT_STR = "content_str";
	public static String URL_STR = "url_str";
	boolean isTabActivity;	
	
	public void onCreate(Bundle bn)
	{
		super.onCreate(bn);
		webView.setWebViewClient(_webViewClient);
		// Inline content takes precedence; the URL extra is used only when no content extra is
		// present.
		String str = getIntent().getStringExtra(CONTENT_STR);
		if (str != null)
		{
			setProgressBarIndeterminateVisibility(true);
			webView.loadDataWithBaseURL(Facebook.FACEBOOK_URL, str, "text/html", "utf-8", null);
		}
		else
		{
			String url = getIntent().getStringExtra(URL_STR);
			webView.loadUrl(url);
		}
	}
	
	 //to intercept the url of web page, capture the changes and do the actions
    private WebViewClient _webViewClient = new BaseWebViewClient(this)
    {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A match at index 0 is ignored, and returning false lets the web view still load the
            // URL after finish is requested.
            if (url != null && url.indexOf(Facebook.CLOSE_URL) > 0)
            {
                FBWebViewActivity.this.finish();
            }
            if (url != null && url.indexOf("ssl.facebook.com/desktopapp.php?api_key=") > 0)
            {
                FBWebViewActivity.this.finish();
            }
            return false;
        }

    	@Override
    	public void onPageFinished(WebView view, String url)
    	{
    		super.onPageFinished(view, url);
    		onPageLoaded(view);
    	}
    };

    // Called when a page has loaded; Facebook runs its script here.
    void onPageLoaded(WebView view)
    {
    }
}
