/*
 * Defines the SQLite schema of the local database file and the integer keys used for rows of its
 * keyvalue table. SQLiteOpenHelper runs onCreate when the file has no tables yet and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. The upgrade path drops all six tables
 * and recreates them, so raising the version discards every stored row. The *_KEY constants are
 * the values stored in the keyvalue key column, and DBUtil.initConstants(Cursor) uses them as
 * indexes into Constants.keyvalues.
 */
package com.prisatix.webcuts.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "magictable.db" and creates the cache, smartlist, keyvalue, logger, apps and cookie tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * UNIQUE(url) makes the replace-based inserts overwrite the existing row for a url instead of
	 * adding a second one.
	 */
	static final String CREATE_TABLE_CACHE = "create table cache (_id INTEGER PRIMARY KEY autoincrement, url text, lastAccessed integer, validUntil integer, etag text, content text,lastmodified integer, UNIQUE (url))";
	/**
	 * UNIQUE(id, string) lets replace overwrite a matching entry, while a plain insert of a
	 * duplicate pair is rejected.
	 */
	static final String CREATE_TABLE_SMARTLIST = "create table smartlist(_id INTEGER PRIMARY KEY autoincrement, id integer, string text, value text,url text, isCacheable integer,version text, usedCount integer, contactId integer, UNIQUE (id, string)) ";
	static final String CREATE_TABLE_LOG = "create table logger(_id INTEGER PRIMARY KEY autoincrement, date integer, log text)";
	/**
	 * Columns in the order of DBHelperUtil's indexes.
	 */
	static final String CREATE_TABLE_APPS = "create table apps(_id INTEGER PRIMARY KEY autoincrement, title text, orderby integer, smartlistid integer, smartlisturl text, smartlisttype integer, dufaultaction text, intentaction text, icon blob, content text, issmartlist integer, package text, cls text, description text, sendloc integer, version text, add_contact text, has_icon text)";
	/**
	 * domain is the primary key, so each domain holds one cookie string and setCookie overwrites
	 * it.
	 */
	static final String CREATE_TABLE_COOKIE = "create table cookie(domain text PRIMARY KEY, cookie text)";
	/**
	 * Any increase sends existing installs through onUpgrade, which wipes all tables.
	 */
	public static final int DATABASE_VERSION = 60;
	public static final String APPS_TABLE_NAME="apps";
	public static final String APPS_ORDER_TABLE_NAME="apps_order";
	public static final String KEYVALUE_TABLE_NAME="keyvalue";
	public static final String SMARTLIST_TABLE_NAME="smartlist";
	public static final String CACHE_TABLE_NAME="cache";
	public static final String LOG_TABLE_NAME="logger";
	public static final String COOKIE_TABLE_NAME="cookie";

	public static final int STRING_KEY=0;

	public static final int INTERVAL_KEY=1;
	public static final int VIBRATE_KEY=2;
	public static final int STATUSBAR_KEY=3;
	public static final int RINGTONE_KEY=4;
	public static final int REGPATTERN_KEY=5;
	public static final int JS_STRING_KEY=6;
	public static final int USER_KEY=7;
	public static final int PASS_KEY=8;
	
	public static final int SERVERURL_KEY=9;
	public static final int CAN_DOWNLOAD_KEY=10;
	public static final int LOG_KEY=11;

	/**
	 * One more than the highest key constant above: keys 0 through 11 give 12.
	 */
	public static final int KEY_LEN=12;

	
	/**
	 * key is the primary key, so replace keeps one row per key.
	 */
	String CREATE_TABLE_KEYVALUE = "create table keyvalue(key INTEGER PRIMARY KEY, keyvalue text) ";

	public DatabaseHelper(Context context) {
		super(context, "magictable.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CACHE);
		db.execSQL(CREATE_TABLE_SMARTLIST);
		db.execSQL(CREATE_TABLE_KEYVALUE);
		db.execSQL(CREATE_TABLE_LOG);
		db.execSQL(CREATE_TABLE_APPS);
		db.execSQL(CREATE_TABLE_COOKIE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS cache");
		db.execSQL("DROP TABLE IF EXISTS smartlist");
		db.execSQL("DROP TABLE IF EXISTS keyvalue");
		db.execSQL("DROP TABLE IF EXISTS logger");
		db.execSQL("DROP TABLE IF EXISTS apps");
		db.execSQL("DROP TABLE IF EXISTS cookie");
		onCreate(db);
	}
}
