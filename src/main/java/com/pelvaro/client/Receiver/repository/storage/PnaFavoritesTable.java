/*
 * Keeps favorite resource ids per store title and user name in the PNAList table, passing that
 * table name to StoreTableBase and using the open helper and row deletion it provides. Adding is
 * an upsert keyed on all three columns and runs in a transaction. Reading returns the resource ids
 * stored for one store and user. Removing deletes rows matching all three values.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class PnaFavoritesTable extends StoreTableBase {

    public PnaFavoritesTable(SQLiteOpenHelper helper) {

        super(helper, "PNAList");
    }

    /**
     * Returns -1 on a null user name, a null resource id, or any failure, including a null store,
     * whose getTitle call throws inside the try. Otherwise it returns 1 when exactly one row
     * matched, or the new row id.
     */
    public int addPnaFavorite(Store curStore, String userName, String resourceId)
    {
        AppLog.info("PNAFavoritesTable", "addPNAFavorites Started for curStore and UserName " + curStore + userName);

        if (userName == null || resourceId == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        try {
            values.put("CurrentStore", curStore.getTitle());
            values.put("UserName", userName);
            values.put("PNAResourceId", resourceId);
        } catch (Exception e) {
            AppLog.error("PNAFavoritesTable", "addPNAFavorites Exception: " + AppLog.getStackTrace(e));
            return -1;
        }

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.beginTransaction();

        int rowId;

        try {
            // The update writes the same values it matches on, so it changes no data; its count
            // only shows whether the favorite already exists. Any count other than 1 leads to an
            // insert.
            rowId = db.update("PNAList", values, "CurrentStore=? AND UserName=? AND PNAResourceId=?", new String[]{curStore.getTitle(), userName, resourceId});
            if (rowId == 1) {
                db.setTransactionSuccessful();
            } else {
                rowId = (int)db.insertOrThrow("PNAList", null, values);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            AppLog.error("PNAFavoritesTable", "addPNAFavorites Exception: " + AppLog.getStackTrace(e));
            // The finally block still runs, and with no success mark the transaction rolls back.
            return -1;
        } finally {
            db.endTransaction();
        }

        AppLog.info("PNAFavoritesTable", "addPNAFavorites Succeeded");
        return rowId;
    }

    public String dumpTable() {

        String result;
        try (Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM PNAList", null)) {
            result = StoreDatabaseHelper.dumpTable("PNAList", cursor);
        }

        return result;
    }

    /**
     * A null store or user gives null. Unlike the pinned-app readers, null resource ids are added
     * to the list as null entries.
     */
    public List<String> getPnaFavorites(Store curStore, String userName) {
        if (curStore == null || userName == null) {
            return null;
        }

        AppLog.info("PNAFavoritesTable", "getPNAFavorites  for curStore" + curStore);

        List<String> pnaResourceIdList = new ArrayList<>();

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM PNAList WHERE CurrentStore= ? AND UserName= ?", new String[]{curStore.getTitle(), userName});
        // This guard is needed because the do-while reads before it advances.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pnaResourceId;
                int colIndex = cursor.getColumnIndex("PNAResourceId");
                pnaResourceId = cursor.getString(colIndex);
                pnaResourceIdList.add(pnaResourceId);
            } while (cursor.moveToNext());
        }

        AppLog.info("PNAFavoritesTable", "getPNAFavorites Succeeded Size: " + pnaResourceIdList.size());

        cursor.close();

        return pnaResourceIdList;
    }

    /**
     * Returns the result of deleteRows unchanged, or -1 if it throws; a null store also ends here,
     * because getTitle throws before deleteRows is called.
     */
    public int removePnaFavorite(Store store, String userName, String resourceId) {

        int rowId;

        try {
            rowId = deleteRows("CurrentStore=? AND UserName=? AND PNAResourceId=?", new String[]{store.getTitle(), userName, resourceId});
        } catch (Exception e) {
            AppLog.error("PNAFavoritesTable", "removePNAFavorite Exception: " + AppLog.getStackTrace(e));
            return -1;
        }

        return rowId;
    }
}
