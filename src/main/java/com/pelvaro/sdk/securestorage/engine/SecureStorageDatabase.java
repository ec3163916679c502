/*
 * Keeps encrypted values (CryptoData with bytes, IV and salt) under string keys, either in an
 * in-process map when persist is false or in the SQLite table blobtable when it is true, behind
 * one shared instance from getInstance. A second table, noticetable, pairs package names with key
 * names. When a persistent value is added or updated, or a value is removed from either store,
 * broadcastEvent sends an Intent carrying an "Event" code to each package paired with that key.
 * onCreate builds both tables, and onUpgrade adds any blobtable columns an older schema lacks.
 */
package com.pelvaro.sdk.securestorage.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

public class SecureStorageDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 2;
    private static final String DATABASENAME = "com.pelvaro.sdk.securestorage";
    /**
     * Event codes put in the "Event" extra of each broadcast, one per kind of change: add, update
     * or remove.
     */
    private static final int STORAGE_ADD_VALUE = 65536;
    private static final int STORAGE_UPDATE_VALUE = 65537;
    private static final int STORAGE_REMOVE = 65538;
    /**
     * Created on the first getInstance call; the Context passed in later calls is ignored.
     */
    private static SecureStorageDatabase instance;

    private Logger logger = Logger.getLogger("SecureStorage");
    /**
     * Guarded by its own lock and lost when the process ends; holds values written with persist false.
     */
    private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    /**
     * Returns null when the value column is missing or empty (getBlobColumn gives an empty array
     * for a missing column), logging it as critical; IV and salt are copied as read, even when
     * empty.
     */
    private CryptoData readCryptoDataFromCursor(String key, Cursor cursor) {
        byte[] data = getBlobColumn(cursor, "value");
        byte[] iv = getBlobColumn(cursor, "iv");
        byte[] salt = getBlobColumn(cursor, "salt");
        CryptoData cd = null;
        if ((data != null) && (data.length > 0)) {
            cd = new CryptoData();
            cd.setBytes(data);
            cd.setIv(iv);
            cd.setSalt(salt);
        } else {
            logger.critical("Failed to get cryptodata for '" + key + "'");
        }
        return cd;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized SecureStorageDatabase getInstance(Context ctxt) {

        if (instance == null) {
            instance = new SecureStorageDatabase(ctxt);
        }
        return instance;
    }

    private SecureStorageDatabase(Context ctx) {
        super(ctx, DATABASENAME, null, VERSION);
    }

    /**
     * One broadcast per noticetable row whose name equals key, each limited to that row's package;
     * with no rows nothing is sent, and duplicate rows give duplicate broadcasts.
     */
    private void broadcastEvent(Context ctx, int eventType, String key) {
        String packName = null;
        Intent broadintent;

        SQLiteDatabase db = getReadableDatabase();
        String sql = "name = ?";
        String[] name = new String[]{key};

        Cursor cur = db.query("noticetable", new String[]{"package"}, sql, name, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    packName = getStringColumn(cur, "package");
                    broadintent = new Intent();
                    broadintent.setPackage(packName);
                    broadintent.putExtra("Event", eventType);
                    ctx.sendBroadcast(broadintent);
                    cur.moveToNext();
                }
            }
            cur.close();
        }
    }

    /**
     * The whole table is queried only to read its column names; each of time, iv and salt is added
     * when absent, so a table holding only name and value gets all three.
     */
    private static void addMissingColumns(SQLiteDatabase db) {
        Cursor cursor = db.query("blobtable", null, null, null, null, null, null);
        addColumnIfMissing(db, cursor, "blobtable", "time", "integer");
        addColumnIfMissing(db, cursor, "blobtable", "iv", "blob");
        addColumnIfMissing(db, cursor, "blobtable", "salt", "blob");
        cursor.close();
    }

    private static void addColumnIfMissing(SQLiteDatabase db, Cursor cursor, String table, String column, String type) {
        // getColumnIndex returns -1 when the cursor has no such column.
        if (cursor.getColumnIndex(column) == -1) {
            db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
        }
    }

    /**
     * A missing column yields an empty array rather than null.
     */
    static byte[] getBlobColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return cursor.getBlob(index);
        } else {
            return new byte[0];
        }
    }

    /**
     * A missing column yields 0.
     */
    static long getLongColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return cursor.getLong(index);
        } else {
            return 0;
        }
    }

    private CryptoData getCachedData(String key) {
        synchronized (entries) {
            CacheEntry ce = entries.get(key);
            return ce == null ? null : ce.data;
        }
    }

    /**
     * A missing column yields null.
     */
    static String getStringColumn(Cursor cursor, String name) {
        String value = null;
        int index = cursor.getColumnIndex(name);
        if (index >= 0)
            value = cursor.getString(index);
        return value;
    }

    /**
     * Returns how many entries were removed: 0 or 1 from the map, or the rows deleted from
     * blobtable, where name is the primary key. Registered packages are told only when the count
     * is above zero.
     */
    public int removeCryptoData(Context ctxt, String key, boolean persist) {

        int count;
        if (!persist) {
            CacheEntry nd;
            synchronized (entries) {
                nd = entries.remove(key);
            }
            count = (nd != null) ? 1 : 0;
        } else {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{key};

            SQLiteDatabase db = getWritableDatabase();
            count = db.delete("blobtable", whereClause, whereArgs);
        }
        if (count > 0)
            broadcastEvent(ctxt, STORAGE_REMOVE, key);

        return count;
    }

    /**
     * Inserts without checking for an existing pair, so the same package and name can be stored
     * twice; SQLiteDatabase.insert returns -1 on failure.
     */
    public long insertNotice(String clientName, String dataName) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("package", clientName);
        cv.put("name", dataName);
        long rowID = db.insert("noticetable", null, cv);

        return rowID;
    }

    public Cursor queryNotices(String name) {

        String selection = "name = ?";
        String[] clients = new String[]{name};
        SQLiteDatabase db = getReadableDatabase();
        return db.query("noticetable", null, selection, clients, null, null, null);
    }

    /* Do not change order of columns */
    public MatrixCursor listEntries() {

        // Map entries come first with persistent 0, then blobtable rows with persistent 1; a key
        // held in both stores is listed twice.
        MatrixCursor resultRows = new MatrixCursor(new String[]{"name", "time", "persistent"});

        /* Temporary storeage */
        synchronized (entries) {
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                resultRows.addRow(new Object[]{entry.getKey(), entry.getValue().time, 0});
            }
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.query("blobtable", new String[]{"name", "time"}, null, null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    String key = getStringColumn(cur, "name");
                    long when = getLongColumn(cur, "time");
                    resultRows.addRow(new Object[]{key, when, 1});
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return resultRows;
    }

    /**
     * Reads from the map when persist is false, else from the first blobtable row for key; returns
     * null when nothing is found, including after a logged empty or null cursor.
     */
    public CryptoData readCryptoData(String key, boolean persist) {
        logger.enter("readCryptoDataFromStorage", key);
        CryptoData cd = null;
        if (!persist) {
            cd = getCachedData(key);
        } else {
            String sql = "name=?";
            String[] valNames = new String[]{key};

            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = db.query("blobtable", null, sql, valNames, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    cd = readCryptoDataFromCursor(key, cur);
                } else {
                    logger.warning("Got empty cursor for '" + key + "'");
                }
                cur.close();
            } else {
                logger.warning("Got null cursor for '" + key + "'");
            }
        }
        logger.exit("readCryptoDataFromStorage", key, cd);
        return cd;
    }

    /**
     * The map path always reports success and sends no broadcast. The table path stamps the
     * current time in milliseconds, tries an update first and inserts only when no row matched,
     * then broadcasts an update or add event.
     */
    public boolean writeCryptoData(Context ctxt, String key, CryptoData cd, boolean persist) {
        int result = 0;

        logger.enter("writeCryptoDataToDatabase", key, cd);

        long when = System.currentTimeMillis();
        if (!persist) {
            CacheEntry nd = new CacheEntry();
            nd.data = cd;
            nd.time = when;

            synchronized (entries) {
                entries.put(key, nd);
            }
            result = 1; //Good result
        } else {
            String sql = "name = ?";
            String[] valNames = new String[]{key};
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("name", key);
            cv.put("value", cd.getBytes());
            cv.put("iv", cd.getIv());
            cv.put("salt", cd.getSalt());
            cv.put("time", when);

            // Locking the instance keeps update-then-insert as one step against other writes
            // through this object, so two calls for a new key cannot both reach insert.
            synchronized (this) {
                result = db.update("blobtable", cv, sql, valNames);
                if (result > 0) {
                    broadcastEvent(ctxt, STORAGE_UPDATE_VALUE, key);
                } else {
                    long rowid = db.insert("blobtable", null, cv);
                    if (rowid < 0) {
                        logger.critical("Failed to insert or update database for '" + key + "'");
                    } else {
                        broadcastEvent(ctxt, STORAGE_ADD_VALUE, key);
                        result = 1;
                    }
                }
            }
        }
        logger.exit("writeCryptoDataToDatabase", key, result);
        // True when the map was written or one blobtable row was updated or inserted.
        return (result > 0) ? true : false;
    }

    /**
     * Deletes only rows matching both package and name, returning how many were removed.
     */
    public int deleteNotice(String clientPack, String dataName) {

        String sql = "package = ? AND name = ?";
        String[] args = new String[]{clientPack, dataName};
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete("noticetable", sql, args);

        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.enter("onCreate");
        // name is the primary key, so blobtable holds at most one row per key.
        db.execSQL("create table if not exists blobtable(name text primary key, time integer," +
                "value blob, salt blob, iv blob);");
        db.execSQL("create table if not exists noticetable(package text, name text);");
        logger.exit("onCreate");
    }

    /**
     * Ignores both version numbers and keeps existing data; it only adds missing columns, so any
     * older blobtable layout is brought up to date.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.enter("onUpgrade");
        addMissingColumns(db);
        logger.exit("onUpgrade");
    }

    /**
     * One in-memory value with its write time in milliseconds, which listEntries reports.
     */
    private static class CacheEntry {
        long time;
        CryptoData data;
    }
}
