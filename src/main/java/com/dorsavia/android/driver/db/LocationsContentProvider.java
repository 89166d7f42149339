/*
 * Stores location fixes in one SQLite table behind a ContentProvider. Every call maps to the same
 * table whatever the URI says: query, update and delete ignore the URI and pass the caller's
 * selection straight to SQLite. The URI is used only to build the URI returned by insert. The
 * database file is created by the helper on first use rather than when the provider is created.
 */
package com.dorsavia.android.driver.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The fixes stored until they are uploaded: one SQLite table, one row a fix. */
public class LocationsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "mx.litedriver.android.driver.locations";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locations");

    private static final String TABLE = "locations";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of the locations.db file; SQLiteOpenHelper runs onCreate the first time a
        // readable or writable database is requested.
        helper = new SQLiteOpenHelper(getContext(), "locations.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // booking_pk stays NULL for a fix stored outside a booking, as the service tests
                // check; AUTOINCREMENT keeps ids from being reused after rows are deleted.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " lat REAL, lng REAL, acu REAL, bea REAL, time TEXT, booking_pk TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is not examined: any caller reads the whole table, narrowed only by its
        // selection, with no grouping or having clause.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, because single rows are never addressed by URI here.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the caller's URI, e.g. id 7 on CONTENT_URI gives
        // CONTENT_URI followed by /7.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
