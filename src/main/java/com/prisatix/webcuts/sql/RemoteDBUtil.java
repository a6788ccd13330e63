/*
 * Subclasses NativeDBUtil so that apps, keyvalue and cookie operations go through a
 * ContentResolver at AUTHORITY, while the cache, smartlist and log methods are inherited and still
 * use the local SQLite database. Single inserts, updates and deletes are queued on an
 * AsyncQueryHandler and return before the provider has handled them; bulkInsert and query run
 * synchronously. Every URI has a fixed extra path segment appended before use. open picks this
 * class only when Constants reports a provider and falls back to NativeDBUtil if that check or
 * construction throws.
 */
package com.prisatix.webcuts.sql;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.prisatix.webcuts.Constants;
import com.prisatix.webcuts.Logger;

public class RemoteDBUtil extends NativeDBUtil{
	/**
	 * Passed with every queued call; QueryHandler defines no completion methods, so it is never
	 * read back.
	 */
	private static final int Handler_TOKEN = 42;

	/**
	 * Adds no overrides, so the results of queued operations are dropped.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

	}

	public static final String AUTHORITY = "com.prisatix.DataProvider";

	public static final Uri CACHE_URI = Uri.parse("content://" + AUTHORITY
			+ "/cache");
	public static final Uri COOKIE_URI = Uri.parse("content://" + AUTHORITY
			+ "/cookie");
	
	public static final Uri SMARTLIST_URI = Uri.parse("content://" + AUTHORITY
			+ "/smartlist");

	public static final Uri APPS_URI = Uri.parse("content://" + AUTHORITY
			+ "/apps");

	public static final Uri APPS_ORDER_URI = Uri.parse("content://" + AUTHORITY
			+ "/apps_order");

	public static final Uri KEYVALUE_URI = Uri.parse("content://" + AUTHORITY
			+ "/keyvalue");

	private ContentResolver cr = null;

	private QueryHandler mQueryHandler=null;

	private RemoteDBUtil(Context ct, SQLiteOpenHelper open) {
		// Still opens the local database, which the inherited cache, smartlist and log methods
		// need.
		super(open);
		cr = ct.getContentResolver();
		mQueryHandler=new QueryHandler(cr);
		Logger.i("RemoteDBUtil","init");
	}

	public boolean isContentProvider(){
		return true;
	}

	/**
	 * When db is already set, only initConstants runs again; the choice of subclass is made once.
	 */
	public static void open(Context ct) {
		Constants.setContentProvider(Constants.MOOV_PROVIDER,ct);
		if(db==null) {
			SQLiteOpenHelper open = new DatabaseHelper(ct);
			try {
				if (Constants.hasContentProvider()) {
					db = new RemoteDBUtil(ct, open);
				} else {
					db = new NativeDBUtil(open);
				}
			}catch (Exception e){
				db = new NativeDBUtil(open);
			}
		}
		db.initConstants();
	}

	public void insertApps(ContentValues args) {
		insert(APPS_URI,args);
	}

	/**
	 * Constants is updated at once while the insert is still queued, so the in-memory value can be
	 * ahead of the provider.
	 */
	public void insertKeyValue(int key,String value) {
		if(value!=null){
			ContentValues vals=new ContentValues();
			vals.put("key", key);
			vals.put("keyvalue",value);
			insert(KEYVALUE_URI,vals);
			Constants.setKeyvalue(key,value);
		}
	}


	/**
	 * Unlike the native version, the string, interval, ringtone and pattern entries are always
	 * sent, even when null; only vibrate and status bar are skipped on -1. Example: both -1 leaves
	 * i at 3, so four rows go out in one synchronous bulkInsert.
	 */
	public void insertNotification(String keyValue,int initkeyValue,int initVibrate,int initNotifyState,String initRingTone,String initRegPattern){
		int i=0;
		ContentValues[]valueses=new ContentValues[6];
		valueses[i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.STRING_KEY);
		valueses[i].put("keyvalue",keyValue);
		Constants.setKeyvalue(DatabaseHelper.STRING_KEY, keyValue);
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.INTERVAL_KEY);
		valueses[i].put("keyvalue",initkeyValue);
		Constants.setKeyvalue(DatabaseHelper.INTERVAL_KEY, String.valueOf(initkeyValue));
		if(initVibrate!=-1){
			valueses[++i]=new ContentValues();
			valueses[i].put("key", DatabaseHelper.VIBRATE_KEY);
			valueses[i].put("keyvalue",initVibrate);
			Constants.setKeyvalue(DatabaseHelper.VIBRATE_KEY, String.valueOf(initVibrate));
		}
		if(initNotifyState!=-1){
			valueses[++i]=new ContentValues();
			valueses[i].put("key", DatabaseHelper.STATUSBAR_KEY);
			valueses[i].put("keyvalue",initNotifyState);
			Constants.setKeyvalue(DatabaseHelper.STATUSBAR_KEY, String.valueOf(initNotifyState));
		}
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.RINGTONE_KEY);
		valueses[i].put("keyvalue",initRingTone);
		Constants.setKeyvalue(DatabaseHelper.RINGTONE_KEY, initRingTone);
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.REGPATTERN_KEY);
		valueses[i].put("keyvalue",initRegPattern);
		Constants.setKeyvalue(DatabaseHelper.REGPATTERN_KEY, initRegPattern);
		// i is the index of the last filled entry, so i+1 entries are stored
		ContentValues[] inserts=new ContentValues[i+1];
		System.arraycopy(valueses,0,inserts,0,i+1);
		bulkInsert(KEYVALUE_URI,inserts);
	}



	private void insert(Uri uri,ContentValues args) {
		Uri u=Uri.withAppendedPath(uri, "google.com");
		mQueryHandler.startInsert(Handler_TOKEN, null, u, args);
	}

	public void bulkInsertApps(ContentValues[] args) {
		bulkInsert(APPS_URI,args);
	}

	private void bulkInsert(Uri uri,ContentValues[] valueses) {
		Uri u=Uri.withAppendedPath(uri, "google.com");
		cr.bulkInsert(u, valueses);
	}

	public void updateApps(ContentValues cv, String selection, String[] selectionArgs) {
		update(APPS_URI,cv, selection,selectionArgs);
	}

	private void update(Uri uri,ContentValues cv,String selection,String[] selectionArgs) {
		Uri u=Uri.withAppendedPath(uri, "google.com");
		mQueryHandler.startUpdate(Handler_TOKEN, null, u, cv, selection,selectionArgs);
	}

	public void deleteApps(String selection, String[] selectionArgs) {
		delete(APPS_URI,selection,selectionArgs);
	}

	private void delete(Uri uri,String selection,String[] selectionArgs) {
		Uri u=Uri.withAppendedPath(uri, "google.com");
		mQueryHandler.startDelete(Handler_TOKEN, null, u, selection, selectionArgs);
	}

	/**
	 * Unlike the native version, a null sortOrder is passed on unchanged, so the provider decides
	 * the order.
	 */
	public Cursor queryApps(String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		return query(APPS_URI, projection, selection, selectionArgs, sortOrder );
	}

	private Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder){
		Uri u=Uri.withAppendedPath(uri, "google.com");
		return cr.query(u, projection, selection, selectionArgs, sortOrder);
	}


	/**
	 * Runs a synchronous provider query; a null cursor or an exception leaves Constants with its
	 * previous values.
	 */
	public  void initConstants(){
		Logger.i("RemoteDBUtil","RemoteDBUtil...............");
		Cursor cursor=null;
		try {
			cursor=query( KEYVALUE_URI,null,null,null,null);
			initConstants(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCursor(cursor);
		}
	}

	@Override
	public void setCookie(String domain, String cookie) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("domain", domain);
		contentValues.put("cookie", cookie);
		insert(COOKIE_URI, contentValues);
	}

	@Override
	public String getCookie(String domain) {
		String ret=null;
		if(domain!=null){
			Cursor cur = null;
			try {
				cur = query(COOKIE_URI, null,"domain=?", new String[]{domain},null);
				if(cur!=null && cur.moveToFirst()){
					ret=cur.getString(1);
				}
			} finally{
				closeCursor(cur);
			}
		}
		return ret;

	}

	@Override
	public void updateAppsOrder(String title) {
		// Sends the title as the selection string with empty values to APPS_ORDER_URI, so how it
		// is applied is up to the provider; demoteAppsOrder is not overridden and still changes
		// the local table.
		update(APPS_ORDER_URI, new ContentValues(), title, null);
	}

}
