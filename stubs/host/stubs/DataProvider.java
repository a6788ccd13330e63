/*
 * Stand-in for the companion app's data provider (authority com.prisatix.DataProvider), another
 * app that isn't here. It keeps the apps, keyvalue and cookie tables in a SQLite database of its
 * own. Tests and runs install it; the app's manifest does not.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DataProvider extends ContentProvider {
	public static final String AUTHORITY = "com.prisatix.DataProvider";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "dataprovider.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table apps(_id INTEGER PRIMARY KEY autoincrement, title text, orderby integer, smartlistid integer, smartlisturl text, smartlisttype integer, dufaultaction text, intentaction text, icon blob, content text, issmartlist integer, package text, cls text, description text, sendloc integer, version text, add_contact text, has_icon text)");
				db.execSQL("create table keyvalue(key INTEGER PRIMARY KEY, keyvalue text)");
				db.execSQL("create table cookie(domain text PRIMARY KEY, cookie text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** content://com.prisatix.DataProvider/<table>/google.com */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().replace(table(uri), null, values);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		for (ContentValues v : values)
			insert(uri, v);
		return values.length;
	}

	/** apps_order takes the app's title as its selection and raises that app's orderby by one. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table(uri).equals("apps_order")) {
			db.execSQL("update apps set orderby=orderby+1 where title=?", new Object[] { selection });
			return 1;
		}
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
