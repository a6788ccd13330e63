/*
 * Declares the storage operations for the cache, smartlist, apps, keyvalue, logger and cookie data
 * behind one abstract type, and holds the single shared instance in the static db field. The open
 * methods of the subclasses in this package assign db and then call initConstants(), which reads
 * the keyvalue rows and copies them into Constants.keyvalues through initConstants(Cursor).
 * Callers reach storage through db, so an open method must run before any other call; until then
 * db is null.
 */
package com.prisatix.webcuts.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.prisatix.webcuts.Constants;

public abstract  class DBUtil {
	/**
	 * Null until an open method assigns it; later opens keep the existing instance.
	 */
	public static DBUtil db = null;

	/**
	 * True for the subclass that goes through a content provider, false for direct SQLite access.
	 */
	public abstract boolean isContentProvider();

	public abstract void insertCache(ContentValues args);
	public abstract void insertCache(String url,long lastAccessed,String etag,long validUntil,String content);
	public abstract void insertNotification(String keyValue,int initkeyValue,int initVibrate,int initNotifyState,String initRingTone,String initRegPattern);
	public abstract void insertSmartlist(ContentValues args);
	public abstract void insertSmartlist(ContentValues[] args);
	public abstract void replaceSmartlist(ContentValues[] args);
	public abstract void insertApps(ContentValues args);
	public abstract void insertKeyValue(int key,String value);
	public abstract void bulkInsertApps(ContentValues[] args);
	
	
	public abstract void updateCache(ContentValues args,String selection, String[] selectionArgs) ;
	public abstract void updateCache(long newCheck, String etag,long validUntil, String content,String selection, String[] selectionArgs) ;
	public abstract void updateApps(ContentValues args,String selection, String[] selectionArgs) ;
	public abstract void updateSmartlist(ContentValues args,String selection, String[] selectionArgs) ;
	public abstract void updateAppsOrder(String title);
	public abstract void demoteAppsOrder(String title);
	
	public abstract void deleteCache(String selection, String[] selectionArgs) ;
	public abstract void deleteSmartlist(String selection, String[] selectionArgs) ;
	public abstract void deleteApps(String selection, String[] selectionArgs) ;
	public abstract void deleteKeyValue(int key);

	public abstract Cursor queryCache (String[] projection, String selection,String[] selectionArgs, String sortOrder) ;
	public abstract Cursor querySmartlist (String[] projection, String selection,String[] selectionArgs, String sortOrder) ;
	public abstract Cursor queryApps (String[] projection, String selection,String[] selectionArgs, String sortOrder) ;
	/**
	 * Implementations query the keyvalue rows and pass the cursor to initConstants(Cursor) below.
	 */
	public abstract void initConstants();
	// Loads every (key, value) row of the cursor into Constants.keyvalues.
	public void initConstants(Cursor cursor) {
		// A null cursor leaves Constants.keyvalues unchanged.
		if(cursor!=null){
			while (cursor.moveToNext()) {
				// Column 0 must be the key and column 1 the value, which holds for the keyvalue
				// table read with a null projection; a key outside the array bounds throws
				// ArrayIndexOutOfBoundsException.
				int key = cursor.getInt(0);
				Constants.keyvalues[key] = cursor.getString(1);
			}
		}
	}
	/**
	 * Accepts null, so finally blocks can call it even when the query never returned.
	 */
	public static void closeCursor(Cursor cursor){
		if(cursor!=null) cursor.close();
	}
	

	public abstract void insertLog(ContentValues args);
	public abstract Cursor queryLog (String[] projection, String selection,String[] selectionArgs, String sortOrder) ;
	public abstract void deleteLog(String selection, String[] selectionArgs) ;
	public abstract String getCookie(String url);
	public abstract void setCookie(String domain, String cookie);

	
	
}
