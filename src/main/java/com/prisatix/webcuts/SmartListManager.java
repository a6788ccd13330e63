/*
 * Reads smart lists from the local database, downloads and parses them from a url, stores
 * downloaded ones, then fetches entry photos in the background. downloadSmartList opens the url
 * with the app's user agent and cookies, hands the stream to parseSmartList, tags the result with
 * the id and, for a cachable list, passes it to addSmartList, which writes rows through DBUtil and
 * starts a SmartListDownload thread when any entry has a url. The single instance is shared, and
 * each getInstance call replaces the stored activity. addSmartList reads that activity's
 * enabledAddContact flag, so with no activity set it throws inside its try and stores nothing.
 */
package com.prisatix.webcuts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.prisatix.webcuts.parser.XmlPullParser;
import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SmartListManager {
	
	private static SmartListManager _instance;
	/**
	 * Static, so the activity last passed to getInstance is seen by every caller and by the photo
	 * thread.
	 */
	private static SmartListActivity smartListActivity = null;

	public static final String NUM_RESULTS = "num_results";
	public static final String ITEM = "item";
	/**
	 * Same tag text as NUM_RESULTS.
	 */
	public static final String RESULTS = "num_results";
	public static final String S = "s";
	public static final String V = "v";
	public static final String C = "c";
	public static final String VERSION = "version";
	public static final String VALID_UNTIL = "valid_until";
	public static final String HASH = "hash";
	public static final String CACHE_TYPE = "cache_type";

	private SmartListManager() {
	}

	public static SmartListActivity getSmartListActivity() {
		return smartListActivity;
	}
	
	/**
	 * Creates the instance on first use; every call, first or not, overwrites the stored activity.
	 */
	public static SmartListManager getInstance(SmartListActivity activity) {
		smartListActivity = activity;
		if (_instance == null)
			_instance = new SmartListManager();
		return _instance;
	}

	/**
	 * Reads all rows with this id, most used first by usedCount, taking columns 2, 3 and 4 as
	 * string, value and url; the cache type is set from column 5 on each row, so the last row's
	 * value stays. No rows give an empty list, and an exception gives null.
	 */
	public SmartList getCachedSmartList(int id, Context context) {

		Cursor cursor = null;
		SmartList list = null;
		try {
			DBUtil dbutil = DBUtil.db;
			cursor = dbutil.querySmartlist(null, "id=" + id, null, "usedCount desc");
			list = new SmartList();
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String string = cursor.getString(2);
					String value = cursor.getString(3);
					String url = cursor.getString(4);
					list.addEntry(string, value, url);
					list.setCacheType(cursor.getInt(5));
				} while (cursor.moveToNext());

			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null; 
		}
		finally{
			
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}

		return list;
	}

	/**
	 * Keyed by id and string: an existing row's usedCount from column 7 is stored plus one, so 3
	 * becomes 4; otherwise a row is inserted with usedCount 1. The url column is written only when
	 * url is given, so an update keeps the stored url. Exceptions are dropped without any report.
	 */
	public void addSmartListEntry(int id, String string, String value, String url)
	{		
		DBUtil dbutil = DBUtil.db;
		Cursor cursor = null;
		try { 
			// Quotes are doubled so the string stays inside the SQL literal
			String quoted = string == null ? null : string.replace("'", "''");
			cursor = dbutil.querySmartlist(null, "id="+id+" and string='" + quoted + "'", null, null);
			ContentValues v = new ContentValues();
			v.put("id", id);
			v.put("string", string);
			v.put("value", value);
			if( url != null) v.put("url", url);
			if (cursor != null && cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				int usedcount = cursor.getInt(7);
				v.put("usedCount", usedcount + 1);
				dbutil.updateSmartlist(v, "id=" + id + " and string='" + quoted + "'", null);
			}
			else {
				v.put("usedCount", 1);
				dbutil.insertSmartlist(v);
			}	
		} catch(Exception e) {
		}
		finally {
			if(cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Writes one row per entry with usedCount 1 and the list's cache type. In add-contact mode the
	 * rows are inserted beside the existing ones; otherwise the list's old rows are deleted and
	 * replaceSmartlist writes the new set.
	 */
	public void addSmartList(SmartList list, Context context) {
		try {
			DBUtil dbutil = DBUtil.db;
			
			int id = list.getSmartListId();
			int hasUrls = 0;
			
			if (list != null) {
				
				// Unless contacts are being added, all old entries of this smartlist are deleted first
				if (!smartListActivity.enabledAddContact) {
					dbutil.deleteSmartlist("id=" + id, null);
				}
					
				// getSize sets the row count, and each index below it is read through getString,
				// getValue and getUrl.
				int size = list.getSize();

				ContentValues[] values = new ContentValues[size];
				String url; 
				
				// The values double as the names of the downloaded photo files
				String[] fileNames = new String[size];
				String[] urls = new String[size];

				for (int i = 0; i < size; i++) {
					
					ContentValues v = new ContentValues();
					url = list.getUrl(i);
					v.put("id", id);
					v.put("string", list.getString(i));
					v.put("value", list.getValue(i));
					v.put("url", url);
					v.put("usedCount", 1);
					v.put("isCacheable", list.getCacheType());
					values[i] = v;
					
					urls[i] = url;
					
					// Stays 1 once any entry has a url, so a single url is enough to start the
					// photo download.
					hasUrls = (hasUrls == 1 || url != null) ? 1 : 0;
					fileNames[i] = list.getValue(i);

				}
				
				// To append a personal web cut 
				if (smartListActivity.enabledAddContact) {
					dbutil.insertSmartlist(values);
				}
				
				// always replace other kinds of smartlists
				else {
					dbutil.replaceSmartlist(values);
				}
				
				if(values != null && values.length > 0 && hasUrls == 1) {
					// The download runs on its own thread, so this returns at once.
					new Thread(new SmartListDownload(fileNames, urls)).start();
				}
			}
		}
		catch (Exception e) {
			Logger.i("SmartListManager", e.getMessage());
		    e.printStackTrace();
		}
	}

	/**
	 * Returns null on an IOException, including a malformed url, or when parsing returns null;
	 * otherwise the parsed list with its id set. Response cookies are saved only after parsing and
	 * storing finish.
	 */
	public SmartList downloadSmartList(int id, String actionURL, Context context) {
		InputStream is = null;
		SmartList list = null; 
		try {
			 
			URL url = new URL(actionURL);
			URLConnection urlConn = url.openConnection();
			urlConn.setRequestProperty("User-Agent",Constants.USER_AGENT);
			CookieUtil.setCookiesToConnection(urlConn);
			is = urlConn.getInputStream();
			list = parseSmartList(is);
			if(list == null)
				return null;
			list.setSmartListId(id);
			 
			// Only cachable lists reach the database; others are returned without being stored.
			if(list.getCacheType() == SmartList.CACHABLE_SMARTLIST){
			addSmartList(list, context);
			}
			CookieUtil.saveCookieFromConnection(urlConn);
			
		} catch (IOException e){
			
			if(is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					 
				}
			}
			return null;
			
		}
		finally {
			if (is != null) {
				 
				try {
					
					is.close();
				} catch (IOException e) {
					 
				}
			}
			
		}
		
		return list;
	}

	/**
	 * The last text seen is held in name and taken by the next end tag among s, v and c. Closing
	 * item appends an entry and clears those three fields, so they must close before their item. A
	 * cache_type or valid_until that is not a number is ignored. The stream is always closed here.
	 * On an IOException null is returned, not the entries parsed so far.
	 */
	public SmartList parseSmartList(InputStream is)
	{
		SmartList list = new SmartList();
		InputStreamReader reader = null;
		String name = null;
		String string = null;
		String url = null;
		String value = null;
		try {
			 
			reader = new InputStreamReader(is);
			XmlPullParser parser = new com.prisatix.webcuts.parser.XmlPullParser(reader);
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getType() == XmlPullParser.TEXT) { 
					name = parser.getText();
				}
				if (parser.getType() == XmlPullParser.END_TAG) {

					parser.getName().equals(RESULTS);
					if (parser.getName().equals(ITEM)) {
						// addEntry is called with null for each of s, v or c that did not appear
						// inside this item.
						list.addEntry(string, value, url);
						string = null;
						value = null;
						url = null;
					}
					if (parser.getName().equals(V)) {
						value = name;
					}
					if (parser.getName().equals(S)) {
						string = name;
					}
					if (parser.getName().equals(C)) {
						url = name;
					}
					if (parser.getName().equals(CACHE_TYPE)) {
						try {
						int cache_type = Integer.parseInt(name);
						list.setCacheType(cache_type);
						} catch(NumberFormatException  e) {}
					}
					if (parser.getName().equals(VERSION)) {
						list.setVersion(name);
					}
					if (parser.getName().equals(VALID_UNTIL)) {
						try {
						list.setDate(Long.parseLong(name));
						}
						catch (NumberFormatException e) {}
					}
				}
				
			}
			 
		} catch (IOException e) {
			if(is != null) {
				try { 
					is.close();
				} catch (Exception ex) {
					 
				}
			}
			return null;
		}
		finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					 
				}
			}
		}
		
		Log.i("SmartListManager", "Smart List Size : " + list.getSize());
		
		return list;
	}
	
	public static boolean shouldDownload(String url) {
		if(url != null && url.startsWith("http://")) {
			return true;
		}
		else return false;
	}

	/**
	 * Downloads each entry's photo in order and saves it in the photo folder as the entry's value
	 * plus .jpg, then has the activity rerun its search on the UI thread if anything changed.
	 */
	private class SmartListDownload implements Runnable {
		private String[] filenames; 
		private String[] urls;
		
		public SmartListDownload(String[] files, String[] urls) {
			this.filenames = files;
			this.urls = urls;
		}
		
		public void run() {
			boolean change = false;
			File photoFolder = new File(Constants.FACEBOOK_PHOTO_PATH);
			// mkdir's result is not checked; an existing folder is left as it is.
			photoFolder.mkdir();

			// The two arrays are parallel, filled by addSmartList at the same index.
			if (urls != null && filenames != null && filenames.length == urls.length) {
				for (int i = 0; i < urls.length; i++) {
					
					// Stop at the first failed download
					if (downloadPhoto(urls[i], filenames[i]))
						change = true;
					else
						break;
				}
			}
			
			// change is true if any downloadPhoto call returned true, which includes entries
			// skipped for having no http url.
			if (smartListActivity != null && change ) {
				// Posted to the activity's UI thread rather than run on this worker thread.
				smartListActivity.runOnUiThread(new Runnable() {
					public void run() {
						smartListActivity.search(MagicTableActivity.typeString);
					}
				});
			}
		}
	
		/**
		 * Returns true without any network access when there is nothing to fetch, so entries
		 * without an http url do not end the loop in run.
		 */
		public boolean downloadPhoto(String url, String filename) {
			
			// If there is no url returned by the server, we don't need to download 
			// the photo
			if(url == null || !url.startsWith("http://")) {
				return true;
			}
			
			HttpURLConnection conn = null;
			
			try {
				
				conn = HttpUtil.getConnection(url);
				byte[] imageData = Constants.inputStreamToBytes(conn.getInputStream());
				// The whole body is read into memory before anything is written.
				return writeFile(filename, imageData);
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			finally {
				if(conn != null)
					conn.disconnect();
			}
		}
		
		/**
		 * A value such as ../x gives a path that resolves outside the photo folder;
		 * isInsidePhotoFolder rejects it before the file is opened, and false ends the download
		 * loop.
		 */
		private boolean writeFile(String fileName, byte[] data) {
			FileOutputStream fstream = null;
			try {
				File photoFile = new File(Constants.FACEBOOK_PHOTO_PATH + fileName + ".jpg");
				if (!isInsidePhotoFolder(photoFile)) {
					return false;
				}
				fstream = new FileOutputStream(photoFile);
				fstream.write(data);
				fstream.flush();
			}
			catch (Exception e) { 
				e.printStackTrace();
				return false;
			}
			finally {
				if(fstream != null) {
					try {
						fstream.close();
					} catch (IOException e) { 
						e.printStackTrace();
					}
				}
			}
			
			return true;
			
		}
		
		/**
		 * Compares canonical paths, with a separator added to the base so that a sibling folder
		 * whose name begins with the same text, such as photos2 beside photos, does not pass.
		 */
		private boolean isInsidePhotoFolder(File file) throws IOException {
			String base = new File(Constants.FACEBOOK_PHOTO_PATH).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
	}

}
