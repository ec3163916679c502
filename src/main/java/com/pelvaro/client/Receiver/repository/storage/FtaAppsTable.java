package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of FTAAppsList, one per store, ICA URI and MIME type. The URI column is stored Base64 of
 * the cipher output; store ID and MIME type stay plain.
 */
public class FtaAppsTable extends StoreTableBase {

    private Encryption cipher;

    public FtaAppsTable(SQLiteOpenHelper openHelper, Encryption cipher) {
        super(openHelper, "FTAAppsList");
        this.cipher = cipher;
    }

    /**
     * Reverses encrypt(). Returns null for null input and also when Base64 decoding or decryption
     * fails, so callers cannot tell a missing value from a bad one.
     */
    private String decrypt(String input) {
        if (input == null) {
            return null;
        }
        String decrypted = null;
        try {
            byte[] base64 = Base64.decode(input, Base64.NO_WRAP);
            byte[] d = cipher.decrypt(base64);
            // Uses the platform default charset, matching input.getBytes() in encrypt().
            decrypted = new String(d);
        } catch (Exception x) {
            AppLog.error( "FTAAppsTable", "error in decrypting data");
        }
        return decrypted;
    }

    /**
     * @return null on error
     */
    private String encrypt(String input) {
        if (input == null) {
            return null;
        }
        String encrypted = null;
        try {
            // NO_WRAP keeps the value on one line, so the same URI always yields one exact string
            // for the equality match in addFtaApp's WHERE clause.
            encrypted = Base64.encodeToString(cipher.encrypt(input.getBytes()), Base64.NO_WRAP);
        } catch (Exception x) {
            AppLog.error("FTAAppsTable", "error in encrypting data");
        }
        return encrypted;
    }


    public int addFtaApp(String storeId, String appIcaUri, String mimeType) {
        AppLog.info("FTAAppsTable", "addFTAApps Started for store Id " + storeId);
        // From here on appIcaUri is the encrypted form; the update's WHERE matches stored
        // ciphertext, so lookups only hit rows whose encryption gives the same output.
        appIcaUri = encrypt(appIcaUri);
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("StoreID", storeId);
            contentValues.put("FTAAppICAUri", appIcaUri);
            contentValues.put("FTAAppMimeType", mimeType);

        } catch (Exception x) {
            AppLog.error("FTAAppsTable", "addFTAApps Exception: " + AppLog.getStackTrace(x));
            return -1;
        }

        int rowUpdated = -1;

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.beginTransaction();
        try {

            // All three columns are both set and matched, so the update only confirms an identical
            // row exists; it never changes data.
            rowUpdated = db.update("FTAAppsList", contentValues, "StoreID=? AND FTAAppICAUri=? AND FTAAppMimeType=?", new String[] {storeId, appIcaUri, mimeType});

            // Insert when zero rows matched, and also when several identical rows matched, which
            // adds one more duplicate.
            if (rowUpdated != 1) {
                 db.insertOrThrow("FTAAppsList", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception x) {
            AppLog.error("FTAAppsTable", "addFTAApps Exception: " + AppLog.getStackTrace(x));
            return -1;
        } finally {
            db.endTransaction();
        }

        AppLog.info("FTAAppsTable", "addFTAApps Succeeded");
        // Returns the update count: 0 when a new row was inserted, 1 when it already existed, -1
        // on any failure.
        return rowUpdated;
    }

    public String getAllFtaApps() {
        try (Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM FTAAppsList", null)) {
            return StoreDatabaseHelper.dumpTable("FTAAppsList" ,cursor);
        }
    }

    /**
     * Migration step that rewrites plain URIs in place using the caller's db. Must run once only;
     * a second run would encrypt already-encrypted values.
     */
    public void encryptStoredUris(SQLiteDatabase db) {
        AppLog.info("FTAAppsTable", "Encrypting FTA App resource ICA Uri");
        // A set so each distinct URI is updated once; one update already rewrites every row
        // holding that value.
        Set<String> urlSet = new HashSet<>();
        Cursor cursor = db.query("FTAAppsList",
                new String[] {"FTAAppICAUri"},
                null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("FTAAppICAUri");
                    if (index >= 0) {
                        urlSet.add(cursor.getString(index));
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            AppLog.error("FTAAppsTable", AppLog.getStackTrace(e));
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        db.beginTransaction();
        for(String url : urlSet) {
            String encrypted = url;
            try {
                // encrypt() catches its own errors and returns null; on a failure the rows keep
                // their old value.
                encrypted = encrypt(url);
            } catch (Exception e) {
                AppLog.error("FTAAppsTable", AppLog.getStackTrace(e));
            }
            if (encrypted == null) {
                continue;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("FTAAppICAUri", encrypted);

            db.update("FTAAppsList", contentValues, "FTAAppICAUri=?", new String[] { url });

        }
        db.setTransactionSuccessful();
        // Not in a finally block: an exception from update() leaves the transaction open.
        db.endTransaction();
    }

    /**
     * Returns one entry per row, so duplicates appear when a store has several rows with the same
     * MIME type.
     */
    public List<String> getMimeTypesForStore(String storeId) {
        AppLog.info("FTAAppsTable", "getFTAApps Started");

        List<String> ftaAppsList = new ArrayList<>();
        Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM FTAAppsList WHERE StoreID= ?", new String[] {storeId });

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int index = cursor.getColumnIndex("FTAAppMimeType");
                if (index >= 0) {
                    ftaAppsList.add(cursor.getString(index));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ftaAppsList;
    }

    /**
     * URIs come back decrypted; an entry is null where decryption failed.
     */
    public List<String> getUrisForMimeType(String mimeType) {
        AppLog.info("FTAAppsTable", "getFTAApps Started");

        List<String> ftaAppsList = new ArrayList<>();
        Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM FTAAppsList WHERE FTAAppMimeType= ?", new String[] {mimeType });

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int index = cursor.getColumnIndex("FTAAppICAUri");
                if (index >= 0) {
                    ftaAppsList.add(decrypt(cursor.getString(index)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ftaAppsList;
    }

    public List<String> getStoreIdsForMimeType(String mimeType) {
        AppLog.info("FTAAppsTable", "getFTAApps Started");

        List<String> ftaAppsList = new ArrayList<>();
        Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM FTAAppsList WHERE FTAAppMimeType= ?", new String[] {mimeType });

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                int index = cursor.getColumnIndex("StoreID");
                if (index >= 0) {
                    ftaAppsList.add(cursor.getString(index));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ftaAppsList;
    }

    /**
     * Trailing space in the where clause is harmless to SQLite.
     */
    public int removeStore(String storeId) {
        return deleteRows("StoreID=? ", new String[] {storeId});
    }

}
