package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.android.deviceid.TokenDeviceIdUtilities;
import com.rsa.securidlib.digest.Digest;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

/**
 * The key that stored token seeds are encrypted and hashed with. It is the digest of a random
 * value kept in the database's datas table and of this device's ID, so a copied database does
 * not open on another device.
 */
class DeviceKeyStore {
    private static final String COLUMN = "KEYVALUEIMEI";
    private final Context context;
    private byte[] secret;

    DeviceKeyStore(Context context) {
        this.context = context;
    }

    /** Stores a fresh random value when the datas table has none. */
    void ensureDeviceIds(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        Cursor c = db.query("datas", new String[]{COLUMN}, null, null, null, null, null);
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return;
            }
        } finally {
            c.close();
        }
        byte[] value = new byte[32];
        try {
            SecureRandomSource.getInstance().fillRandom(value);
        } catch (Exception e) {
            throw new DeviceIDInaccessibleException();
        }
        db.delete("datas", null, null);
        ContentValues values = new ContentValues();
        values.put(COLUMN, value);
        db.insert("datas", null, values);
    }

    /** After an upgrade the old value stands in KEYVALUEIMEI; one is made where it is missing. */
    void restoreDeviceIds(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        ensureDeviceIds(db);
    }

    synchronized byte[] readSecret() throws DeviceIDInaccessibleException {
        if (secret == null) {
            SQLiteDatabase db = TokenDatabaseHelper.getInstance(context).getWritableDatabase();
            ensureDeviceIds(db);
            Cursor c = db.query("datas", new String[]{COLUMN}, null, null, null, null, null);
            byte[] value;
            try {
                c.moveToFirst();
                value = c.getBlob(0);
            } finally {
                c.close();
            }
            byte[] id = new TokenDeviceIdUtilities(context).getDeviceId().getBytes();
            byte[] input = new byte[value.length + id.length];
            System.arraycopy(value, 0, input, 0, value.length);
            System.arraycopy(id, 0, input, value.length, id.length);
            secret = new Digest().digest(input);
        }
        return secret.clone();
    }
}
