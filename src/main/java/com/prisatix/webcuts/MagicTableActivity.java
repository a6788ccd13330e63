/*
 * Builds a tabbed screen from the tab table that MagicTableManager loads from the XML passed to
 * onCreate. onCreate walks the Tab array and gives each tab either a child-activity intent (smart
 * list, script-injected page, fixed web URLs, PageScreen for tabs with children, photo upload) or
 * this activity as content factory, so that createTabContent builds a WebView for it on demand.
 * Those WebViews share _webViewClient and _webChromeClient, which catch special URLs and
 * JavaScript confirm/prompt calls. The views are kept in webViews so onDestroy can destroy them.
 * onTabChanged records the selected tab, onDestroy saves it to preferences, and onResume restores
 * it when the launch event asks for that; on the very first run the first-launch event can pick
 * the tab instead.
 */
package com.prisatix.webcuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.prisatix.webcuts.magictable.Event;
import com.prisatix.webcuts.magictable.MagicTable;
import com.prisatix.webcuts.magictable.MagicTableManager;
import com.prisatix.webcuts.magictable.Tab;
import com.prisatix.webcuts.parser.ParseTabsXmlUtil;
import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;
import com.prisatix.webcuts.sql.RemoteDBUtil;
import com.prisatix.webcuts.util.MagicTableVersionCheckUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

public class MagicTableActivity extends TabActivity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {

	/**
	 * whether the activity is for the Tab
	 */
	public static final String IS_TAB_ACTIVITY = "is_tab_activity";
	/**
	 * for the search bar
	 */
	public static boolean IS_SEARCH_BAR = false;
	
	/**
	 * whether the user set the notification tab, if true, shows the notification menu 
	 */
	public static boolean hasNotification = false;
	/**
	 * the GPS
	 */
	GPS _gps;

	/**
	 * matrix for Tabs
	 */
	private MagicTableManager magicManager;

	/**
	 * Tab Host instance
	 */
	private TabHost tabHost;
	/**
	 * the vector of tabs
	 */
	Vector<Tab> tabVector = new Vector<Tab>();
	
	/**
	 * the prefs 
	 */
	public final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * the vector of webviews
	 */
	private Vector<WebView> webViews = new Vector<WebView>();

	/**
	 * 用户输入的Key值
	 */
	private StringBuffer keyString = new StringBuffer();

	/**
	 * When the typed-character buffer contains this sequence anywhere, onKeyDown opens
	 * SettingsActivity.
	 */
	public static final String SETTINGS_KEYWORD = "boofar23";

	public static String typeString = "";

	/**
	 * Message body shown by NEW_VERSION_DIALOG.
	 */
	String upgradeMessage;

	String _js;

	/**
	 * Dialog ids passed to showDialog/removeDialog and switched on in onCreateDialog.
	 */
	static final int NEW_VERSION_DIALOG = 2;
	
	static final int JS_ALERT_DIALOG = 3;
	
	static final int DOWNLOAD_MOOV = 4;
	
	/**
	 * Location placeholder looked for in navigated URLs; LOC_KEYWORD1 is the same text with each
	 * "$" percent-encoded as "%24", as it appears after URL encoding.
	 */
	public static final String LOC_KEYWORD = "$NMW_LOC$";
	public static final String LOC_KEYWORD1 = "%24NMW_LOC%24";
	
	/**
	 * Set by the chrome client just before JS_ALERT_DIALOG is shown; the dialog uses the string as
	 * its title and resolves the pending result from its buttons.
	 */
	private String _currentJsAlertString;
	private JsResult _currentJsResult;
	
	/**
	 * Tag of the last selected tab, set in onTabChanged and saved as "target" in onDestroy.
	 */
	private String _currentTabName;
	
	/**
	 * Takes the tab XML as builder. Order matters: the table is loaded before its tabs are read,
	 * and the tab loop fills the settings URLs before the alarm is registered at the end.
	 */
	protected void onCreate(Bundle savedInstanceState, String builder) {
		super.onCreate(savedInstanceState);
		RemoteDBUtil.open(this);
		// Without a content provider the DOWNLOAD_MOOV dialog is offered unless CAN_DOWNLOAD_KEY
		// holds something other than "true"; the default "true" means a fresh install sees it, and
		// the Download and Ignore Forever buttons store "false".
		if(!Constants.hasContentProvider()) {
			final String value = Constants.getKeyvalue(DatabaseHelper.CAN_DOWNLOAD_KEY, "true");
		
			if("true".equals(value)) {
				showDialog(DOWNLOAD_MOOV);
			}
		}

		// Kept so postContentProvider can store the same XML in the apps table as "content".
		Constants.TAB_CONTENT = builder;
		
		Logger.log("onCreate",1);
		IS_SEARCH_BAR = false;
		// remove notification from the previous call 
		MagicTableActivity.hasNotification = false;
		// this must happen before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The spinner starts hidden; the WebViewClient shows it in onPageStarted and hides it in
		// onPageFinished.
		this.setProgressBarIndeterminateVisibility(false); 
		
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		
		magicManager = MagicTableManager.getInstance();
		// Static back-reference set before the table is loaded.
		MagicTableManager._magicTableActivity = this;
		magicManager.loadMagicTableFromFile(MagicTableActivity.this, builder, true);

		// Creates the CookieSyncManager singleton before CookieUtil works with cookies.
		CookieSyncManager.createInstance(MagicTableActivity.this);
		CookieUtil.setCookieOnCreate();

		MagicTableVersionCheckUtil.upgradeXMLContent(this);
		new RuntimeUpdates(this).start();
		// the GPS
		_gps = GPS.getInstance();
		// Started here and stopped in onDestroy.
		_gps.startGPS(this);
		
		// do the history 
		TabHistoryManager tHistoryManager = TabHistoryManager.getInstance();
		tHistoryManager.setMagicTableActivity(this);

		MagicTable magicTable = magicManager.getMagicTable();
		
		this.setTitle(Constants.APP_NAME);
		
		Tab[] tabs = magicTable.getTabs();

		if(magicTable.isRegisterMoov()) {
			// Writes or updates this app's row in the shared apps table; see postContentProvider.
			postContentProvider();
		}
		// Content branches are tried in order (smart list, web view, children, upload) and the
		// first match wins, so a tab matching none gets no tab at all. The settings check is
		// separate, so a settings tab still gets content from one of the branches.
		for (int i = 0; i < tabs.length; i++) {
			final Tab t = tabs[i];

			// Each settings tab overwrites these static fields, so the last settings tab in the
			// array decides them.
			if (t.isSetting()){
				// FIXME: this might not apply to multiple tabs with settings
				Facebook.CLOSE_URL = t.getClose_url();
				Facebook.FACEBOOK_URL = t.getSetting_url();
				Facebook.FACEBOOK_POST_URL = t.getPost_url();
				Facebook.VERSION = t.getVersion();
				Facebook.LOGIN_URL = t.getLogin_url();
				MagicTableActivity.hasNotification = true;
			}
			
			if (t.isSmartList()) {
				// Every smart-list setting comes from the tab itself, and the list runs as a
				// separate activity inside the tab.
				final Intent intent = new Intent(this,
						com.prisatix.webcuts.SmartListActivity.class);
				
				intent.putExtra("smartlistid", t
						.getSmartlistId());
				intent.putExtra("smartlisturl", t
						.getSmartListURL());
				intent.putExtra("smartlisttype", t
						.getSmartListCacheType());
				intent.putExtra("smartlistdefaultaction", t
						.getSmartListActionUrl());
				boolean sendLoc = t.isSmartListSendLoc();
				intent.putExtra("smartlistlocreq", sendLoc);
				boolean enabled = t.isEnabledAddContact();
				intent.putExtra("enabled_add_contact", enabled);
				boolean hasImage = t.isHasIcon();
				
				intent.putExtra("has_ICON", hasImage);
				intent.putExtra(IS_TAB_ACTIVITY, false);
				intent.putExtra(SmartListActivity.APP_NAME, Constants.APP_NAME);
			

				this.setTab(t, intent);
				
			} else if (t.isWebView()) {
				// A tab with a JS inject path opens the script-injecting activity, with the server
				// URL prepended to that path and the tab's own URL passed as the page to show.
				if(t.getJs_inject_url() != null && t.getJs_inject_url().length() > 0) {
					final Intent intent = new Intent(this,
							com.prisatix.webcuts.Facebook.class);
					intent.putExtra(Facebook.JS_URL_PARA, Constants.getServerUrl()
							+ t.getJs_inject_url());
					intent.putExtra(Facebook.URL_STR, t.getWebViewUrl());
					this.setTab(t, intent);
					
				} else if (t.getWebViewUrl().equals("http://m.facebook.com")
						|| t.getWebViewUrl().equals("http://iphone.facebook.com")) {
					final Intent intent = new Intent(this,
							com.prisatix.webcuts.FBWebViewActivity.class);
					intent.putExtra(Facebook.URL_STR, t.getWebViewUrl());
					this.setTab(t, intent);
				} else {
					// All other web tabs use this activity as TabContentFactory, so TabHost calls
					// createTabContent with the tab id when it needs the view.
					tabHost.addTab(tabHost
							.newTabSpec(t.getId())
							.setIndicator(t.getTitle(), getIcon(t))
							.setContent(MagicTableActivity.this));
				}
			} else if(t.getChildren() != null) {
				// PageScreen gets the tab id as its page key, and it lists that tab's children.
				final Intent intent = new Intent(this,
						com.prisatix.webcuts.PageScreen.class);
				intent.putExtra(PageScreen.PAGE_URL, t.getId());
				intent.putExtra(IS_TAB_ACTIVITY, false);
				this.setTab(t, intent);
			}
			else if(t.isUpload()) {
				final Intent intent = new Intent(this,
						PhotoUploadActivity.class);
				intent.putExtra(PhotoUploadActivity.UPLOAD_URL, Constants.getServerUrl() + t.getUploadUrl());
				
				this.setTab(t, intent);
			}
		}
		// after the settings tab's URL is set, which the alarm carries
		if(magicTable.hasServiceTab()) {
			Logger.i("MagicTableActivity......","registerAlarm.................");

			// The alarm is registered only when the table has a service tab and notifications are
			// enabled.
			if(com.prisatix.webcuts.Alarm_Service.isNotificationEnabled())
				Facebook.registerAlarm(this);
		}

	}

	/**
	 * Uses the part of the icon name before its first dot, lowercased, as a drawable name. For
	 * example "Home.PNG" becomes "home" and resolves to that drawable's id; an unknown name gives
	 * 0 and falls back to star_big_on. An empty icon name, or one made only of dots, has no token,
	 * so nextToken throws.
	 */
	private Drawable getIcon(Tab t) {
		final StringTokenizer token = new StringTokenizer(t.getIcon()
				.toLowerCase(), ".");

		int ident = getResources().getIdentifier(token.nextToken(),
				"drawable", Constants.PKG_NAME);
		if (ident == 0) {
			ident = R.drawable.star_big_on;
		}
		return getResources().getDrawable(ident);
	}

	/**
	 * The tab id becomes the TabHost tag that setCurrentTabByTag and onTabChanged work with.
	 */
	private void setTab(final Tab t, final Intent intent) {
		tabHost.addTab(tabHost.newTabSpec(t.getId())
				.setIndicator(t.getTitle(), getIcon(t)).setContent(intent));	
	}
	
	/**
	 * Returns the live vector that createTabContent fills and onDestroy walks.
	 */
	public Vector<WebView> getWebViews() {
		return webViews;
	}
	/**
	 * for those apps having the tab with register moov attribute
	 */
	private void postContentProvider() {
		// check whether this app is already registered
		Cursor cursor = null;
		try {
			final DBUtil dbutil = DBUtil.db;
			if(dbutil.isContentProvider()) {
				cursor = dbutil.queryApps(null, "title=?", new String[] { ParseTabsXmlUtil.title }, null);
				
				if(!Constants.MOOV_APP_NAME.equals(ParseTabsXmlUtil.title) && (cursor == null || cursor.getCount() == 0)) {
					final ContentValues values = new ContentValues();
					values.put("title", ParseTabsXmlUtil.title);
					values.put("version", ParseTabsXmlUtil.version);
					values.put("smartlistid", ParseTabsXmlUtil.smartlistid);
					values.put("smartlisturl", ParseTabsXmlUtil.smartlisturl);
					values.put("smartlisttype", ParseTabsXmlUtil.smartlisttype);
					values.put("dufaultaction", ParseTabsXmlUtil.dufaultaction);
					values.put("intentaction", ParseTabsXmlUtil.intentaction);
					values.put("icon", Constants.getBytesFromImage(this, ParseTabsXmlUtil.icon, this.getPackageName()));
					values.put("issmartlist", ParseTabsXmlUtil.issmartlist);
					values.put("orderby", 1);
					values.put("content", Constants.TAB_CONTENT);
					dbutil.insertApps(values);
				} else if(cursor != null && cursor.getCount() == 1) {
					if(cursor.moveToNext()) {
						if(ParseTabsXmlUtil.version != null && !ParseTabsXmlUtil.version.equals(cursor.getString(cursor.getColumnIndex("version")))) {
							if(ParseTabsXmlUtil.isHigher(ParseTabsXmlUtil.version, cursor.getString(cursor.getColumnIndex("version")))) {
								final ContentValues values = new ContentValues();
								values.put("title", ParseTabsXmlUtil.title);
								values.put("version", ParseTabsXmlUtil.version);
								values.put("smartlistid", ParseTabsXmlUtil.smartlistid);
								values.put("smartlisturl", ParseTabsXmlUtil.smartlisturl);
								values.put("smartlisttype", ParseTabsXmlUtil.smartlisttype);
								values.put("dufaultaction", ParseTabsXmlUtil.dufaultaction);
								values.put("intentaction", ParseTabsXmlUtil.intentaction);
								values.put("icon", Constants.getBytesFromImage(this, ParseTabsXmlUtil.icon, this.getPackageName()));
								values.put("issmartlist", ParseTabsXmlUtil.issmartlist);
								values.put("content", Constants.TAB_CONTENT);
								// The update is limited to the matched row through its _id, and it
								// leaves orderby unchanged.
								dbutil.updateApps(values, "_id" + "=" + cursor.getLong(cursor.getColumnIndex("_id")), null);
							}
						}
					}
				}
				
			}
		} catch (Exception e) {  
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
	}
	/**
	 * gets the xml content from the db, falling back to the raw resource
	 */
	public String getTabsContent() {
		String xml = getTabsContentFromDB();
		if(xml == null || xml.length() == 0) {
			xml = getTabsContentFromRaw();
		}
		return xml;
	}
	/**
	 * reads the cached xml content from the db
	 */
	public String getTabsContentFromDB() {
		// Only runs when XML_CHECKED maps the lowercased app name to a path. It then looks up the
		// cache row for server URL plus that path and returns column 5 of the first row. An empty
		// value, a missing row or any exception gives null.
		String result = null;
		RemoteDBUtil.open(this);
		if(Constants.XML_CHECKED.containsKey(Constants.APP_NAME.toLowerCase())) {
			final String urlString = Constants.getServerUrl() + Constants.XML_CHECKED.get(Constants.APP_NAME.toLowerCase());
		
			Cursor cursor = null;
			try {
				final DBUtil dbhelper = DBUtil.db;
				cursor = dbhelper.queryCache(null, "url" + "=" + "'" + urlString + "'" , null, null);
				if ((cursor != null)&&cursor.moveToFirst()) {
					// The column is taken by position, so this depends on the column order
					// queryCache returns when the projection is null.
					result = cursor.getString(5);
					if(result !=null && result.length()> 0) {
						return result;
					}
					
				} 
			}  catch (Exception e) {
			} finally {
				if(cursor != null) {
					DBUtil.closeCursor(cursor);
				}
			}
		}
		return null;
	}
	/**
	 * read the xml content from raw
	 */
	public String getTabsContentFromRaw() {
		// Decodes R.raw.home as UTF-8 one character at a time; on an exception the text read so
		// far is returned, possibly "".
		final InputStream ins = getResources().openRawResource(R.raw.home);
		final StringBuilder builder = new StringBuilder();
		try {
			final Reader bis = new InputStreamReader(new BufferedInputStream(ins), "UTF-8");
			for (int i = bis.read(); i != -1; i = bis.read()) {
				builder.append((char) i);
			}
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	 
	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("onResume", 1);
		IS_SEARCH_BAR = false;
		
		// Shrinks each tab label to 10 by treating child 1 of each indicator ViewGroup as its
		// title; indicators without a TextView there are left unchanged.
		int size = this.getTabWidget().getChildCount();
		
		for(int i = 0;i<size;i++){
			View view = this.getTabWidget().getChildAt(i);
			if(view instanceof ViewGroup){
				ViewGroup vg = (ViewGroup)view;
				View vg0 = vg.getChildAt(1);
				if(vg0 instanceof TextView){
					TextView tv = (TextView) vg0;
					tv.setTextSize(10.0f);
				}
			}
		}
		
		
		// Restore preferences
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    // "alreadyRun" is only written in onDestroy, so the first-launch event applies on every
	    // resume until the activity has been destroyed once.
	    boolean alreadyRun = settings.getBoolean("alreadyRun", false);

	    if(!alreadyRun) {
		    final TabHost tHost = getTabHost();
			final Event event = magicManager.getMagicTable().getFirstLaunchEvent();
			if (event != null && event.getAction() != null
					&& event.getAction().equals("switchTab")) {
					tHost.setCurrentTabByTag(event.getTarget());
			}
	    } else { //Not Launch for the first time
		    final TabHost tHost = getTabHost();
			// On later runs the "switchToLastUsedTab" action restores the tag saved at the last
			// destroy. This happens on every resume, so the tab goes back to that saved tag rather
			// than the one picked during this session.
			final Event event = magicManager.getMagicTable().getLaunchEvent();
			if (event != null && event.getAction() != null
					&& event.getAction().equals("switchToLastUsedTab")) {
				
				String target = settings.getString("target", "");
				// A missing target, which getString turns into "", leaves the current tab as it
				// is.
				if(target !=null && target.length() != 0) {
					tHost.setCurrentTabByTag(target);
				}
			}
	    }


	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back goes through WebView history and consumes the key while history exists; only
		// otherwise does the key fall through to the keyword tracking below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View v = tabHost.getCurrentView();
			if(v instanceof WebView) {
				WebView vv = (WebView) v;
				if(vv.canGoBack()) {
					vv.goBack();
					return true;
				}
			}
		}
		
		// Keys with no character, such as the D-pad, give 0 and are not added to the buffer.
		int key = msg.getUnicodeChar();
		if (key != 0) {
			keyString.append((char) key);
		}
		

		// The match may sit anywhere in the buffer, so stray earlier characters don't block it;
		// clearing the buffer makes each full typing of the keyword trigger once.
		if (keyString.indexOf(SETTINGS_KEYWORD) >= 0) {
			final Intent intent = new Intent();
			intent.setClass(this, com.prisatix.webcuts.SettingsActivity.class);
			this.startActivity(intent);
			keyString.setLength(0);
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so it is cleared first to avoid duplicate items
		// from the last build.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		View v = tabHost.getCurrentView();
		if(v instanceof WebView) {
			WebView vv = (WebView) v;
			if(vv.canGoBack()) {
				// Home is offered only when the current WebView has history to go back through.
				menu.add(0, Constants.kHomeMenu, 0,"Home")  
        		.setIcon(R.drawable.ic_menu_home);
			}
		}
		menu.add(0, Constants.kHelpMenu, 0,"Help")  
		.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, Constants.kSettingMenu, 0,"Settings")  
				.setIcon(android.R.drawable.ic_menu_preferences);
		if(hasNotification){
			menu.add(0, Constants.kNotificationMenu, 0,"Notification")  
			.setIcon(android.R.drawable.ic_menu_info_details);
		}
		if(v instanceof WebView) {
			// Reload is offered only for in-process WebView tabs, not for tabs hosting child
			// activities.
			menu.add(0, Constants.kReloadMenu, 0,"Reload")  
        		.setIcon(R.drawable.ic_menu_refresh);
		}
	    return true;  
	}  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {  
		case Constants.kHomeMenu: 
			// For example, at history index 3 this moves by -3 in one call and lands on entry 0;
			// tabs that are not WebViews break out to the superclass.
			View v = tabHost.getCurrentView();
			if(v instanceof WebView) {
				WebView vv = (WebView) v;
				// one step back to the first page; goBack is asynchronous, so no loop on canGoBack
				vv.goBackOrForward(-vv.copyBackForwardList().getCurrentIndex());
				return true;
			}
			break;
		case Constants.kNotificationMenu:
			Intent setting = new Intent();
			setting.setClass(this, com.prisatix.webcuts.FBSettingActivity.class);
			this.startActivity(setting);
			return true;
		case Constants.kHelpMenu:
			Intent settings1 = new Intent();
			settings1.setClass(this, com.prisatix.webcuts.FBWebViewActivity.class);
			// Opens a fixed help page inside FBWebViewActivity.
			settings1.putExtra(FBWebViewActivity.URL_STR, "http://help.appsupport.example/discussions/problems");

			this.startActivity(settings1);
			return true;
		case Constants.kSettingMenu:
			Intent settings = new Intent();
			settings.setClass(this, com.prisatix.webcuts.Preferences.class);
			this.startActivity(settings);
			return true;
		case Constants.kReloadMenu:
			View v1 = tabHost.getCurrentView();
			if (v1 instanceof WebView) {
				WebView vv = (WebView) v1;
				vv.reload();
				return true;
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View createTabContent(String tag) {
		MagicTable magicTable = magicManager.getMagicTable();
		Tab[] tabs = magicTable.getTabs();
		int index = 0;
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].getId().equals(tag)) {
				index = i;
			}
		}

		Tab tab = tabs[index];
		View result = null;

		if (tab.isWebView()) {
			WebView web = new WebView(this);
			
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setLoadsImagesAutomatically(true);

			web.setWebViewClient(_webViewClient);
			web.setWebChromeClient(_webChromeClient);
			
			String url = tab.getWebViewUrl();
			
			// The location is added without the third flag set here, unlike the placeholder case
			// in shouldOverrideUrlLoading, which passes true.
			url = Utilities.addLocationToURL(url,this, false);
			
			// Relative URLs get the server URL prepended; for example "/home" becomes
			// getServerUrl() + "/home".
			if(url.startsWith("http"))
				web.loadUrl(url);
			else
				web.loadUrl(Constants.getServerUrl()+ url);
			webViews.add(web);
			tabVector.add(tab);
			// Page scripts reach BoundObject.run through the global name "smartlist".
			web.addJavascriptInterface(new BoundObject(web), "smartlist");
			result = web;
		} else if (tab.isSmartList()) {
			result = findViewById(R.layout.smartlist);
		} else {
			result = new TextView(this);
		}
		return result;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NEW_VERSION_DIALOG:
			dialog = new AlertDialog.Builder(MagicTableActivity.this)
					.setIcon(R.drawable.alert_dialog_icon).setTitle(
							"Upgrade Available").setMessage(upgradeMessage)
					.setPositiveButton("Upgrade",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Searches the market by app name for the upgrade.
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW)
											.setData(Uri
													.parse("market://search?q="
															+ Constants.APP_NAME));
									startActivity(goToMarket);

								}
							}).setNegativeButton("Ignore",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		// This case returns directly, so there is no fall-through into DOWNLOAD_MOOV even without
		// a break.
		case JS_ALERT_DIALOG: {
			return new AlertDialog.Builder(MagicTableActivity.this)
			.setIcon(R.drawable.alert_dialog_icon).setTitle(
					_currentJsAlertString)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// Resolves the pending JavaScript call stored by the chrome client.
							_currentJsResult.confirm();
							
						}
					}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							_currentJsResult.cancel();
						}
					}).create();
		}
		case DOWNLOAD_MOOV: {
			return new AlertDialog.Builder(MagicTableActivity.this)
			.setIcon(R.drawable.alert_dialog_icon).setTitle(
					"Download Moov")
			.setMessage("Download Moov to easily search "
					+  Constants.APP_NAME + " from your home screen. Moov--just type.")
			.setPositiveButton("Download",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// Storing "false" stops onCreate from offering this dialog again;
							// Ignore Now stores nothing, so the offer returns on the next create.
							DBUtil.db.insertKeyValue(DatabaseHelper.CAN_DOWNLOAD_KEY, "false");
							
							Intent goToMarket = new Intent(
									Intent.ACTION_VIEW)
									.setData(Uri
											.parse("market://search?q=pname:com.prisatix.search"));
							startActivity(goToMarket);
							
						}
					}).setNeutralButton("Ignore Now",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).setNegativeButton("Ignore Forever",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DBUtil.db.insertKeyValue(DatabaseHelper.CAN_DOWNLOAD_KEY, "false");
						}
					}).create();
		}
		}
		return dialog;
	}

	/**
	 * implements the WebChromeClient for the JS Alert
	 */
	private WebChromeClient _webChromeClient = new WebChromeClient() {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Returning false lets the WebView show its own alert.
			return false;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			
			_currentJsResult = result;
			_currentJsAlertString = message;
			// made anew, so it asks this question and not the one before
			removeDialog(JS_ALERT_DIALOG);
			showDialog(JS_ALERT_DIALOG);

			// Returning true tells the WebView that the dialog buttons will resolve result.
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			
			// JsPromptResult extends JsResult, so the same OK/Cancel dialog can confirm or cancel
			// it.
			_currentJsResult = result;
			_currentJsAlertString = message;
			// made anew, so it asks this question and not the one before
			removeDialog(JS_ALERT_DIALOG);
			showDialog(JS_ALERT_DIALOG);

			return false;
		}

	};
	WebViewClient _webViewClient = new WebViewClient() {

		
		@Override
		public void onPageFinished(WebView view, String url) {
			MagicTableActivity.this.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final String MAILTO = "mailto:";
			final String SUBJECT = "subject=";
			final String BODY = "body=";
			
			// Add the Javascript handler
			view.getSettings().setJavaScriptEnabled(true);
			boolean result = false;
			if (MoovCommand.isMoovCommand(url)) {
				MoovCommand mc = MoovCommand.parseCommand(url);
				mc.runCommand(MagicTableActivity.this);
				result = true;
			} else if(url.indexOf("$NMW_TRANS$=photo") >= 0) {
				Intent photoUpload = new Intent();
				
				int pos = url.indexOf("$NMW_TRANS$=photo");
				// Everything before the marker becomes the upload URL; for example
				// "A$NMW_TRANS$=photo" gives "A".
				final String tempUrl = url.substring(0, pos);
				
				photoUpload.setClass(MagicTableActivity.this, PhotoUploadActivity.class);
				photoUpload.putExtra("uploadurl", tempUrl);
				MagicTableActivity.this.startActivity(photoUpload);
				result = true;
			} else if(url.indexOf("/NMW_TRANS/") >=0 ) {
				int pos = url.indexOf("/NMW_TRANS/");
				// Everything after the marker is the real URL; for example "X/NMW_TRANS/Y" gives
				// "Y", which is fetched without the cache and shown with "Y" as the base URL.
				final String URL = url.substring(pos + "/NMW_TRANS/".length());
				
				String urlContent = CacheManager.getPageNoCache(URL, MagicTableActivity.this);

				// the page keeps its own address as its origin
				view.loadDataWithBaseURL(URL, urlContent, "text/html", "utf-8", null);
				result = true;
			}else if (url.startsWith(MAILTO)) {
				final Intent intent = new Intent(Intent.ACTION_SENDTO);
				// The part before "?" is the mailto target. The query is split on "&" and the
				// subject= and body= values are URL-decoded, a later duplicate overwriting an
				// earlier one. For example "?subject=Hi%20there&body=x" gives subject "Hi there"
				// and body "x"; missing fields stay "".
				StringTokenizer stk = new StringTokenizer(url,"?");
				
				intent.setData(Uri.parse(stk.nextToken()));
				String subject = "";
				String body = "";
				if(stk.hasMoreTokens()) {
					StringTokenizer stk1 = new StringTokenizer(stk.nextToken()
							,"&");
					while(stk1.hasMoreTokens()) {
						String temp = stk1.nextToken();
						if(temp.startsWith(SUBJECT)) {
							subject = Uri.decode(temp.substring(SUBJECT.length()));
							continue;
						}
						if(temp.startsWith(BODY)) {
							body = Uri.decode(temp.substring(BODY.length()));
							continue;
						}
					}
				}
				
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				MagicTableActivity.this.startActivity(intent);
				result = true;
			} else if(url.indexOf(LOC_KEYWORD)>=0 || url.indexOf(LOC_KEYWORD1)>=0) {
				// The placeholder URL is rewritten with the device location and loaded in the same
				// view in place of the original.
				view.loadUrl(Utilities.addLocationToURL(url, MagicTableActivity.this, true));
				result = true;
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MagicTableActivity.this.setProgressBarIndeterminateVisibility(true);
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Each load error is passed by code to NotificationUtil.
			NotificationUtil.notify(view.getContext(), errorCode);
		}
		
		
		
	};

	@Override
	protected void onDestroy() {
		// Cookies are saved first, and the apps ordering is updated under the current title when a
		// content provider exists.
		CookieUtil.setCookieOnClose();
		
		if(Constants.hasContentProvider()) {
			final DBUtil dbhelper = DBUtil.db;
			dbhelper.updateAppsOrder(this.getTitle().toString());
		}
		// GPS stop, super, WebView destruction and cache clearing share one try block, so a
		// failure in any of them is only printed and the preferences below are still saved.
		try {
			_gps.stopGPS();
			super.onDestroy();
			int i = 0;
			for (i = 0; i < webViews.size(); i++) {
				WebView wv = webViews.elementAt(i);
				wv.destroy();
			}
			if(Constants.clearCacheOnExit)
				removeAllCacheFiles(this);		
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	    // Save preferences
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("alreadyRun", true);
	    // If no tab change was ever recorded this holds null, which in SharedPreferences removes
	    // the key, so onResume later reads "".
	    editor.putString("target", _currentTabName);
	    editor.commit();
	}
	
	/**
	 * Clearing runs on a new thread and true is returned at once, without waiting. Only direct
	 * children of cache/webviewCache are deleted, and File.delete fails on non-empty
	 * subdirectories. All cache rows in the DB are then deleted, and any error is only logged.
	 */
	public static boolean removeAllCacheFiles(final Context context) {
		Logger.log("removeAllCacheFiles", 1);
		Thread clearCache = new Thread() {
			public void run() {
				try {
					File mBaseDir = new File(context.getCacheDir(),
							"webviewCache");
					// don't throw security exception on the File.list() call
					try {
						String[] children = mBaseDir.list();
						if (children != null) {
							for (int i = 0; i < children.length; ++i) {
								new File(mBaseDir, children[i]).delete();
							}
						}
					} catch (SecurityException e) {
						Logger.log(e, 1);
					}
					
					// delete the cache in the DB
					DBUtil.db.deleteCache(null, null);
				} catch (Throwable t) {
					Logger.log(t, 1);
				}
			}
		};
		clearCache.start();
		return true;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// By the time TabHost calls this listener, this is the view of the newly selected tab.
		final View v = tabHost.getCurrentView();
		final MagicTableManager mtm = MagicTableManager.getInstance();
		final Object obj = mtm.getMagicTable().getChild(tabId);
		// Only Tab children update the remembered tab. Auto-reload tabs reload their configured
		// URL, with relative URLs prefixed by the server URL, each time they are selected.
		if (obj instanceof Tab) {
			final Tab tab = (Tab) obj;
			
			this._currentTabName = tabId;
			if (tab.isAutoReload() && v instanceof WebView) {
				final WebView vv = (WebView) v;
				final String url = tab.getWebViewUrl();
				vv.loadUrl(url.startsWith("http") ? url : Constants.getServerUrl() + url);
			}
		}

	}

	/**
	 * Bridge object registered on each tab WebView under "smartlist"; run opens SmartListActivity
	 * with the arguments the page passes.
	 */
	class BoundObject {
		private WebView _web;
		public BoundObject(WebView web) {
			_web = web;
		}
		public String run(int smid, String smartlist_action,
				String smartlist_defaultaction, String additional_parameters) {
			// only the server's own pages may use the bridge
			if(!(_web.getUrl() + "/").startsWith(Constants.getServerUrl() + "/"))
				return "";
			final Intent intent = new Intent();
			intent.setClass(MagicTableActivity.this,
					com.prisatix.webcuts.SmartListActivity.class);
			intent.putExtra("called_by_js", true);
			intent.putExtra("smartlistid", smid);
			intent.putExtra("smartlistdefaultaction",
					smartlist_defaultaction);
			intent.putExtra("smartlist_add_params", additional_parameters);
			intent.putExtra(SmartListActivity.SMARTLIST_URL, smartlist_action);
			intent.putExtra(SmartListActivity.APP_NAME, Constants.APP_NAME);
			MagicTableActivity.this.startActivity(intent);
			return "";
		}
	}

}
