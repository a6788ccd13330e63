/*
 * Starts the search tab activity from values carried in its launch intent. It writes the app name
 * and the paths derived from it into shared Constants, and takes the tab content from the database
 * or else from the TAB_CONTENT extra. It can clear the alarm notification, then passes the content
 * to the base class. When AUTO_CLICK is set, it next opens WebViewActivity on the given URL.
 */
package com.prisatix.webcuts;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

public class SearchTab extends MagicTableActivity {
	public static final String CLEAR_NOTIFICATION	= "CLEAR_NOTIFICATION";
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The APP_NAME extra is required: a missing value throws at toLowerCase below.
		String appname	= getIntent().getStringExtra("APP_NAME");
	  	Constants.APP_NAME	= appname;
	  	Constants.APP_NAME_LINK	= appname.toLowerCase();
	  	Constants.CHECK_TABLE_UPDATE_URL	= "/" + appname.toLowerCase() + "?full=t";
	  	Constants.PKG_NAME	= "com.prisatix.search"; 
    	
    	// prefer the tab content stored in the db, fall back to the intent extra
    	String tabscontent = getTabsContentFromDB();   	
		if(tabscontent == null || tabscontent.length() == 0){
			tabscontent = getIntent().getStringExtra("TAB_CONTENT");
		}
	  	
		boolean autoclick	= getIntent().getBooleanExtra("AUTO_CLICK", false);
		boolean clearNotification	= getIntent().getBooleanExtra(CLEAR_NOTIFICATION, false);
		
		if (clearNotification) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(Alarm_Service.NOTIFICATION_ID);
		}

		setTitle(appname);
		
		// Constants and the title are already set when the base class receives the tab content;
		// the auto-click launch comes only after this call.
		super.onCreate(savedInstanceState, tabscontent);
		
		if ( autoclick) {
			String url = getIntent().getStringExtra(WebViewActivity.URL_STRING);
			// is_tab_activity defaults to true when the extra is absent.
			boolean istab = getIntent().getBooleanExtra("is_tab_activity", true);	
			Intent intent = new Intent();
			intent.setClass(this, WebViewActivity.class);
			intent.putExtra(WebViewActivity.URL_STRING, url);
			intent.putExtra("is_tab_activity", istab);	
			startActivity(intent);
		}
	}
	
    
}
