/*
 * Implements DBUtil directly on a writable SQLiteDatabase taken from the helper, running every
 * call synchronously on the caller's thread. Each public method picks a table name and delegates
 * to a private insert, bulkReplace, bulkInsert, update, delete or query wrapper. Single-row
 * inserts use replace, so a row that collides with a UNIQUE or primary key overwrites the old one.
 * Keyvalue writes also update the in-memory copy in Constants at once, and open() reloads that
 * copy from the keyvalue table on every call.
 */
package com.prisatix.webcuts.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisatix.webcuts.Constants;
import com.prisatix.webcuts.Logger;
import com.prisatix.webcuts.MagicTableActivity;

public class NativeDBUtil extends DBUtil {
	/**
	 * Opened once in the constructor and used for the life of the instance.
	 */
	private SQLiteDatabase database = null;

	NativeDBUtil(SQLiteOpenHelper open) {
		// May create or upgrade the database file, running the helper's onCreate or onUpgrade on
		// the calling thread.
		database = open.getWritableDatabase();
		Logger.i("NativeDBUtil","init");
	}
	
/**
 * Assigns db only when it is still null, but always calls initConstants, so a repeated open
 * reloads the key values into Constants.
 */
public static void open(SQLiteOpenHelper open){
	Constants.setContentProvider();
	MagicTableActivity.IS_SEARCH_BAR=true;
	if(db==null) 
		db = new NativeDBUtil(open);
	db.initConstants();
}


public boolean isContentProvider(){
	return false;
}

public void insertCache(ContentValues args) {
	insert(DatabaseHelper.CACHE_TABLE_NAME,args);
}

/**
 * lastmodified is not set; through replace, an existing row with the same url is replaced as a
 * whole.
 */
public void insertCache(String url,long lastAccessed,String etag,long validUntil,String content) {
	ContentValues vals;
	vals = new ContentValues();
	vals.put("url", url);
	vals.put("lastAccessed", lastAccessed);
	vals.put("etag", etag);
	vals.put("validUntil", validUntil);
	vals.put("content", content);
	insertCache(vals);
}

public void insertSmartlist(ContentValues args) {
	insert(DatabaseHelper.SMARTLIST_TABLE_NAME,args);
}

public void insertApps(ContentValues args) {
	insert(DatabaseHelper.APPS_TABLE_NAME,args);
}

/**
 * A null value is ignored entirely: nothing is stored and Constants keeps its old entry.
 */
public void insertKeyValue(int key,String value) {
	if(value!=null){
		ContentValues vals=new ContentValues();
		vals.put("key", key);
		vals.put("keyvalue",value);
		insert(DatabaseHelper.KEYVALUE_TABLE_NAME,vals);
		Constants.setKeyvalue(key,value);
	}
}


/**
 * The interval is always written; a -1 number or a null string skips that key in both the table
 * and Constants. Example: keyValue null, vibrate -1, notify state 1, ringtone set, pattern null
 * fills entries 0 (interval), 1 (status bar) and 2 (ringtone), so i ends at 2 and three rows are
 * replaced.
 */
public void insertNotification(String keyValue,int initkeyValue,int initVibrate,int initNotifyState,String initRingTone,String initRegPattern){
	int i=-1;
	// Six slots cover the case where every optional key is present.
	ContentValues[]valueses=new ContentValues[6];
	if(keyValue!=null){
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.STRING_KEY);
		valueses[i].put("keyvalue",keyValue);
		Constants.setKeyvalue(DatabaseHelper.STRING_KEY,keyValue);
	}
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
	if(initRingTone!=null){
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.RINGTONE_KEY);
		valueses[i].put("keyvalue",initRingTone);
		Constants.setKeyvalue(DatabaseHelper.RINGTONE_KEY, initRingTone);
	}
	if(initRegPattern!=null){
		valueses[++i]=new ContentValues();
		valueses[i].put("key", DatabaseHelper.REGPATTERN_KEY);
		valueses[i].put("keyvalue",initRegPattern);
		Constants.setKeyvalue(DatabaseHelper.REGPATTERN_KEY, initRegPattern);
	}
	// i is the index of the last filled entry, so i+1 entries are stored
	ContentValues[]updateses=new ContentValues[i+1];
	System.arraycopy(valueses, 0, updateses, 0, i+1);
	bulkReplace(DatabaseHelper.KEYVALUE_TABLE_NAME, updateses);
}


/**
 * The row id returned by replace is discarded, so a failed write is not reported to the caller.
 */
private void insert(String table_name,ContentValues args) {
	database.replace(table_name, null, args);
}

public void bulkInsertApps(ContentValues[] args) {
	bulkReplace(DatabaseHelper.APPS_TABLE_NAME,args);
}

public void replaceSmartlist(ContentValues[] args) {
	bulkReplace(DatabaseHelper.SMARTLIST_TABLE_NAME,args);
}

/**
 * Rows are written one at a time with no enclosing transaction, so a failure partway leaves the
 * earlier rows stored.
 */
private void bulkReplace(String table_name,ContentValues[] valueses) {
	for (int i = 0; i < valueses.length; i++) {
		database.replace(table_name, null, valueses[i]);
	}
}


/**
 * Unlike replaceSmartlist, a row whose (id, string) pair already exists is rejected rather than
 * overwritten.
 */
public void insertSmartlist(ContentValues[] args) {
	bulkInsert(DatabaseHelper.SMARTLIST_TABLE_NAME,args);
}

private void bulkInsert(String table_name,ContentValues[] valueses) {
	for (int i = 0; i < valueses.length; i++) {
		database.insert(table_name, null, valueses[i]);
	}
}

public void updateCache(ContentValues cv, String selection,String[] selectionArgs) {
	update(DatabaseHelper.CACHE_TABLE_NAME,cv, selection,selectionArgs);
}

/**
 * Only lastAccessed is always written; a null etag or content and a validUntil of 0 or less leave
 * those columns as they were. Example: updateCache(t, null, 0, body, ...) changes lastAccessed and
 * content only.
 */
public void updateCache(long newCheck, String etag,long validUntil, String content,String selection, String[] selectionArgs) {

	ContentValues vals = new ContentValues();
	vals.put("lastAccessed", newCheck);
	if (etag != null)
		vals.put("etag", etag);
	if(validUntil > 0)
		vals.put("validUntil", validUntil);
	if (content != null)
		vals.put("content", content);

	updateCache(vals, selection,selectionArgs);
	
}



public void updateApps(ContentValues cv, String selection, String[] selectionArgs) {
	update(DatabaseHelper.APPS_TABLE_NAME,cv,selection,selectionArgs);
}

public void updateSmartlist(ContentValues args, String selection, String[] selectionArgs) {
	update(DatabaseHelper.SMARTLIST_TABLE_NAME,args,selection,selectionArgs);
}

/**
 * Raises orderby by 1 for every row with that title; queryApps sorts orderby descending by
 * default, so the app moves up.
 */
public void updateAppsOrder(String title) {
	database.execSQL("update apps set orderby=orderby +1 where title=?", new Object[]{title});
}

public void demoteAppsOrder(String title) {
	// Resets the rank to 0, the bottom of the default ordering.
	database.execSQL("update apps set orderby=0 where title=?", new Object[]{title});
}


private void update(String table_name,ContentValues cv,String selection,String[] selectionArgs) {
	if (table_name != null)
		database.update(table_name, cv, selection, selectionArgs);
}



public void deleteCache(String selection, String[] selectionArgs) {
	delete(DatabaseHelper.CACHE_TABLE_NAME,selection,selectionArgs);
}

public void deleteSmartlist(String selection, String[] selectionArgs) {
	delete(DatabaseHelper.SMARTLIST_TABLE_NAME,selection,selectionArgs);
}

public void deleteApps(String selection, String[] selectionArgs) {
	delete(DatabaseHelper.APPS_TABLE_NAME,selection,selectionArgs);
}

public void deleteKeyValue(int key) {
	// key is an int, so concatenating it yields a selection such as "key=3" with no arguments
	// needed.
	delete(DatabaseHelper.KEYVALUE_TABLE_NAME,"key="+key, null);
}


private void delete(String table_name,String selection,String[] selectionArgs) {
	database.delete(table_name, selection, selectionArgs);
}

public Cursor queryCache(String[] projection, String selection,
String[] selectionArgs, String sortOrder) {
	return query(DatabaseHelper.CACHE_TABLE_NAME,projection, selection,
			selectionArgs, sortOrder);
}

public Cursor querySmartlist(String[] projection, String selection,
String[] selectionArgs, String sortOrder) {
	return query(DatabaseHelper.SMARTLIST_TABLE_NAME,projection,selection,
		selectionArgs, sortOrder);
}

public Cursor queryApps(String[] projection, String selection,String[] selectionArgs, String sortOrder) {
	// With no sort given, the highest orderby comes first and ties are ordered by title.
	return query(DatabaseHelper.APPS_TABLE_NAME,projection,selection,
			selectionArgs,sortOrder==null?"orderby desc, title":sortOrder);
}


private Cursor query(String table_name,String[] projection, String selection,String[] selectionArgs, String sortOrder){
	return database.query(table_name,projection,selection,selectionArgs, null, null, sortOrder);
}

/**
 * Any exception is printed and swallowed, so Constants keeps whatever values it held before; the
 * cursor is closed either way.
 */
public  void initConstants(){
	Logger.i("NativeDBUtil","NativeDBUtil initConstants...............");
	Cursor cursor=null;
	try {
		cursor=query( DatabaseHelper.KEYVALUE_TABLE_NAME,null,null,null,null);
		initConstants(cursor);
	} catch (Exception e) {
		e.printStackTrace();
	} finally{
		closeCursor(cursor);
	}
}

public void insertLog(ContentValues args) {
	insert(DatabaseHelper.LOG_TABLE_NAME,args);
}


public Cursor queryLog(String[] projection, String selection,
	String[] selectionArgs, String sortOrder) {
	return query(DatabaseHelper.LOG_TABLE_NAME,projection, selection,
			selectionArgs, sortOrder);
}

public void deleteLog(String selection, String[] selectionArgs) {
	delete(DatabaseHelper.LOG_TABLE_NAME,selection,selectionArgs);
}
@Override
public void setCookie(String domain, String cookie) {
	ContentValues contentValues = new ContentValues();
	contentValues.put("domain", domain);
	contentValues.put("cookie", cookie);
	insert(DatabaseHelper.COOKIE_TABLE_NAME, contentValues);
}


@Override
public String getCookie(String domain) {
	String ret=null;
	if(domain!=null){
		Cursor cur = null;
		try {
			cur = query(DatabaseHelper.COOKIE_TABLE_NAME, null,"domain=?", new String[]{domain},null);
			if(cur!=null && cur.moveToFirst()){
				ret=cur.getString(1);
			}
		} finally{
			closeCursor(cur);
		}
	}
	return ret;
		
}
}
