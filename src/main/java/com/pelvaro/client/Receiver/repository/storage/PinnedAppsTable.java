/*
 * Keeps pinned-app rows in the PinnedAppsList SQLite table, each row linking a store id and
 * resource id to a file path and published content. Adding works as an upsert keyed on store id
 * plus resource id. Removing deletes by store alone or by store plus resource. Each write runs in
 * its own transaction, and endTransaction rolls it back unless it was marked successful. The three
 * readers run the same store-filtered query and each collects one column into a list.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class PinnedAppsTable {

    private static final String TAG = "PinToPhoneAppsTable";
    private static final String TABLE_NAME = "PinnedAppsList";

    /**
     * Each operation fetches a fresh readable or writable handle from this helper instead of
     * keeping one.
     */
    private SQLiteOpenHelper dbHelper;

    public PinnedAppsTable(SQLiteOpenHelper helper)
    {
        dbHelper = helper;
    }

    /**
     * Returns -1 on a null resource id or any failure. If matching rows exist, it returns the
     * number of rows the update changed; otherwise it returns the new row id from the insert. For
     * example, when one row already matches, the result is 1 (the update count) rather than that
     * row's id.
     */
    public int addPinnedApps(String storeId, String ICAFilePath, String resourceId, String resourceXMlContent) {
        AppLog.info(TAG, "addPinnedApps Started for store Id " + storeId);

        if (resourceId == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        try {
            values.put("CurrentStore", storeId);
            values.put("PinnedAppICAUri", ICAFilePath);
            values.put("PinnedAppResID", resourceId);
            values.put("PinnedAppResPublishedContent", resourceXMlContent);
        } catch (Exception e) {
            AppLog.error(TAG, "addPinnedApps Exception: " + AppLog.getStackTrace(e));
            return -1;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        int rowId;

        try {
            // Updating first means a repeat call for the same store and resource overwrites the
            // path and content instead of adding a second row; a count below 1 means no row
            // matched.
            rowId = db.update(TABLE_NAME, values, "CurrentStore=? AND PinnedAppResID=?", new String[]{storeId, resourceId});
            if (rowId < 1) {
                // insertOrThrow throws on a constraint failure, which the catch turns into -1; the
                // long row id is narrowed to int.
                rowId = (int)db.insertOrThrow(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.error(TAG, "addPinnedApps Exception: " + AppLog.getStackTrace(e));
            // The finally block still runs, and because setTransactionSuccessful was not reached,
            // endTransaction rolls back the update or insert.
            return -1;
        } finally {
            db.endTransaction();
        }

        AppLog.info(TAG, "addPinnedApps Succeeded");
        return rowId;
    }

    public String dumpTable()
    {
        String result;

        // try-with-resources closes the cursor even if formatting throws;
        // StoreDatabaseHelper.dumpTable decides the text layout.
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null)) {
            result = StoreDatabaseHelper.dumpTable(TABLE_NAME, cursor);
        }

        return result;
    }

    /**
     * A null store id gives null, not an empty list, while a store with no rows gives an empty
     * list; rows whose PinnedAppResID is null are skipped.
     */
    public List<String> getPinnedAppResIds(String storeId) {
        if (storeId == null) {
            return null;
        }

        AppLog.info(TAG, "getPinnedAppsResIds  for curStore Id " + storeId);

        List<String> pinnedAppResIdList = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                TABLE_NAME + " WHERE CurrentStore= ?", new String[]{storeId});
        // The count check matters because the do-while reads the current row before moving; on an
        // empty cursor there would be no row to read.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pinnedAppResId;
                int colIndex = cursor.getColumnIndex("PinnedAppResID");
                pinnedAppResId = cursor.getString(colIndex);
                if (pinnedAppResId != null) {
                    pinnedAppResIdList.add(pinnedAppResId);
                }
            } while (cursor.moveToNext());
        }

        AppLog.info(TAG, "getPinnedApps Succeeded Size: " + pinnedAppResIdList.size());

        cursor.close();

        return pinnedAppResIdList;
    }

    /**
     * Same query and null handling as getPinnedAppResIds, collecting the published content column
     * instead.
     */
    public List<String> getPinnedAppPublishedContents(String storeId) {
        if (storeId == null) {
            return null;
        }

        AppLog.info(TAG, "getPinnedAppsResPublishedContent  for curStore id " + storeId);

        List<String> pinnedAppPublishedContentList = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                TABLE_NAME + " WHERE CurrentStore= ?", new String[]{storeId});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pinnedAppPublishedContent;
                int colIndex = cursor.getColumnIndex("PinnedAppResPublishedContent");
                pinnedAppPublishedContent = cursor.getString(colIndex);
                if (pinnedAppPublishedContent != null) {
                    pinnedAppPublishedContentList.add(pinnedAppPublishedContent);
                }
            } while (cursor.moveToNext());
        }

        AppLog.info(TAG, "getPinnedApps Succeeded Size: " + pinnedAppPublishedContentList.size());

        cursor.close();

        return pinnedAppPublishedContentList;
    }

    /**
     * Same pattern, collecting PinnedAppICAUri; null paths are left out, so the list can be
     * shorter than the store's row count.
     */
    public List<String> getPinnedAppUris(String storeId) {
        if (storeId == null) {
            return null;
        }

        AppLog.info(TAG, "getPinnedAppsResURIs  for curStore id " + storeId);

        List<String> pinnedAppURIList = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                TABLE_NAME + " WHERE CurrentStore= ?", new String[]{storeId});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pinnedAppUri;
                int colIndex = cursor.getColumnIndex("PinnedAppICAUri");
                pinnedAppUri = cursor.getString(colIndex);
                if (pinnedAppUri != null) {
                    pinnedAppURIList.add(pinnedAppUri);
                }
            } while (cursor.moveToNext());
        }

        AppLog.info(TAG, "getPinnedApps Succeeded Size: " + pinnedAppURIList.size());

        cursor.close();

        return pinnedAppURIList;
    }

    /**
     * Return codes differ from addPinnedApps: 0 when at least one row was deleted, 1 when none
     * matched, and -1 on an exception. A null resource id removes every row for the store, so a
     * store with three pins gives a delete count of 3 and a return of 0.
     */
    public int removePinnedApps(final String storeId, String resourceId) {
        AppLog.info(TAG, "removePinnedApps Started for store Id " + storeId);

        int rowId;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            if (resourceId == null) {
                rowId = db.delete(TABLE_NAME, "CurrentStore=?", new String[]{storeId});
            } else {
                rowId = db.delete(TABLE_NAME, "CurrentStore=? AND PinnedAppResID=?", new String[]{storeId, resourceId});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.error(TAG, "removePinnedApps Exception: " + AppLog.getStackTrace(e));
            return -1;
        } finally {
            db.endTransaction();
        }

        if (rowId == 0) {
            // Unable to delete the pinned app in DB, may be it is already deleted
            AppLog.info(TAG, "removePinnedApps - Unable to remove the pinned app, can't find it.");
            return 1;
        }

        AppLog.info(TAG, "removePinnedApps Succeeded.");

        return 0;
    }
}
