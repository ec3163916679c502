/*
 * Stores features in one SQLite table behind a content provider. The database helper is created in
 * onCreate and opened on each call. query, insert and update use the Feature table whatever the
 * URI names; only delete reads a row id from the URI.
 */
package com.pelvaro.receiver.featureflag;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the features fetched from Launch Darkly (FeatureEntry rows) in the Feature table, so
 * that they last across restarts. content://AUTHORITY/feature is the table; a row id appended
 * to it names one row.
 */
public class FeatureFlagContentProvider extends ContentProvider {

    static final String AUTHORITY = "com.pelvaro.receiver.featureflag.FeatureFlagContentProvider";
    public static final String CONTENT_URI_PREFIX = "content://" + AUTHORITY;
    private static final String TABLE = "Feature";

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database file version 1; a higher version makes onUpgrade rebuild the table.
            super(context, "featureflags.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FeatureEntry.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            FeatureEntry.recreateTable(db, oldVersion, newVersion, null);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is not used; every query reads the whole Feature table, filtered only by
        // selection.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for this provider's URIs.
        return null;
    }
}
