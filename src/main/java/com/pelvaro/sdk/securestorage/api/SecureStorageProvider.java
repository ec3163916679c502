/*
 * Stores and reads values for SecureStorageClient through content-provider calls. update on nv
 * encrypts the given bytes and hands them to SecureStorageDatabase, query on nv reads and decrypts
 * them into a one-column cursor, and delete removes them. On nn, update and delete add or drop a
 * watched name for the calling package. Each call fetches the crypto instance, the AES key and the
 * database anew, so onCreate needs no setup.
 */
package com.pelvaro.sdk.securestorage.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.crypto.api.CryptoKey;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.engine.SecureStorageClient;
import com.pelvaro.sdk.securestorage.engine.SecureStorageDatabase;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * This app's secure storage, as SecureStorageClient reaches it: path "nv" holds named values
 * (encrypted with the app's AES key before SecureStorageDatabase keeps them), path "nn" the names
 * that calling packages watch. The selection is the value's name; the argument "do-not-persist"
 * keeps a value in memory only.
 */
public class SecureStorageProvider extends ContentProvider {
    private static final Logger logger = Logger.getLogger("SecureStorageProvider");
    private static final String KEY_ALIAS = "SecureStorageKey";
    private static final String KEY_RESOURCE_LIST = "ResourceList";

    /** Hands the published resources to the shared storage that the managed apps read. */
    public static boolean pushResourceList(Context context, List<Resource> resources) {
        // Returns false without writing when the resources cannot be turned into JSON; otherwise
        // success means updateValue reported a positive count.
        String json = SecureStorageClient.resourcesToJson(resources);
        return json != null
                && SecureStorageClient.updateValue(context, KEY_RESOURCE_LIST, json.getBytes(StandardCharsets.UTF_8), 2) > 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A value persists unless the first selection argument is exactly do-not-persist; null or
     * empty arguments mean persist, and any further arguments are ignored.
     */
    private static boolean persist(String[] selectionArgs) {
        return selectionArgs == null || selectionArgs.length == 0 || !"do-not-persist".equals(selectionArgs[0]);
    }

    private CryptoAPI crypto() {
        return CryptoAPI.getInstance(getContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO);
    }

    /**
     * query and update both ask for this same alias and 256-bit size, so values written by update
     * are decrypted under the key that query requests.
     */
    private CryptoKey key() throws CryptoException {
        return crypto().obtainAESKey(KEY_ALIAS, 256);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the nv path is readable; any other path, or a null name, gives a null cursor rather
        // than an empty one.
        if (!"nv".equals(uri.getLastPathSegment()) || selection == null) {
            return null;
        }
        // The single column is named after the value's name. The cursor holds one row with the
        // decrypted value, or no rows when nothing is stored or decryption fails.
        MatrixCursor cursor = new MatrixCursor(new String[]{selection});
        CryptoData data = SecureStorageDatabase.getInstance(getContext()).readCryptoData(selection, persist(selectionArgs));
        if (data != null) {
            try {
                cursor.addRow(new Object[]{crypto().decryptAES(key(), data)});
            } catch (CryptoException e) {
                logger.error("Failed to decrypt " + selection, e);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (selection == null) {
            return 0;
        }
        SecureStorageDatabase db = SecureStorageDatabase.getInstance(getContext());
        if ("nn".equals(uri.getLastPathSegment())) {
            String caller = AppUtils.getCallingPackage(getContext());
            // A watched name is filed under the calling package, or under this app's own package
            // when no caller is known; an insert result of zero or more counts as one updated row.
            return db.insertNotice(caller != null ? caller : getContext().getPackageName(), selection) >= 0 ? 1 : 0;
        }
        // The bytes are looked up in values under the key equal to the value's name, so a caller
        // must put the value under its own name.
        byte[] value = values.getAsByteArray(selection);
        if (!"nv".equals(uri.getLastPathSegment()) || value == null) {
            return 0;
        }
        try {
            CryptoData data = crypto().encryptAES(key(), value);
            // Encryption happens before the database sees the value; a failure in either step
            // returns 0 rather than throwing.
            return db.writeCryptoData(getContext(), selection, data, persist(selectionArgs)) ? 1 : 0;
        } catch (CryptoException e) {
            logger.error("Failed to encrypt " + selection, e);
            return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (selection == null) {
            return 0;
        }
        SecureStorageDatabase db = SecureStorageDatabase.getInstance(getContext());
        if ("nn".equals(uri.getLastPathSegment())) {
            String caller = AppUtils.getCallingPackage(getContext());
            // Returns the database's own count of notices removed for this caller.
            return db.deleteNotice(caller != null ? caller : getContext().getPackageName(), selection);
        }
        // Every path other than nn removes a stored value, passing the persist flag chosen by the
        // first argument.
        return db.removeCryptoData(getContext(), selection, persist(selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go through update instead, so this always returns null.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
