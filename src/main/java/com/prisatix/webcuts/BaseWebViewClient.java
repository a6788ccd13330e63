/*
 * WebView client that shows the given activity's indeterminate title-bar spinner while a page
 * loads and hides it once loading finishes, relying on that window feature having been requested,
 * as BaseWebViewActivity does.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {    	
	private Activity activity;

		public BaseWebViewClient(Activity activity){
			this.activity=activity;
		}
        public void onPageFinished(WebView view,String url){            	
        	activity.setProgressBarIndeterminateVisibility(false);
        	
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{     		
        	activity.setProgressBarIndeterminateVisibility(true);
        	view.setWebViewClient(this);
    	}
}
