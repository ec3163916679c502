/*
 * Maps one cached feature flag row of the Feature table to an object and back. loadByClientKey
 * queries the content provider and fills each entry through readFromCursor, while addSaveOperation
 * turns an entry into an insert or update in a caller's batch using toContentValues. Boolean
 * values pass through the text column as two marker strings and are restored on read; every other
 * value is kept as a string. A rowId of -1 marks an entry not yet stored, and batchIndex records
 * where its insert sits in the batch so the caller can read back the generated id. The flags
 * column packs bit 1 for default and bit 2 for changed.
 */
package com.pelvaro.receiver.featureflag;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;

public class FeatureEntry {
    public static final Uri CONTENT_URI = Uri.parse(FeatureFlagContentProvider.CONTENT_URI_PREFIX + "/feature");
    /**
     * The order here is relied on by readFromCursor, which reads columns by index 0 to 4, so
     * reordering or inserting a column breaks every read.
     */
    public static final String[] PROJECTION = new String[]{"_id", "feature_name", "value", "flags", "ClientKey"};

    /**
     * Position of this entry's insert in the last batch built by addSaveOperation, or -1 when
     * there is no insert result to look up.
     */
    public transient int batchIndex = -1;

    private String featureName;
    private Object featureValue;
    /**
     * -1 means the entry has no row in the table yet; hasRowId tests against this value.
     */
    private long rowId = -1L;
    private int flags;
    private String clientKey;

    /**
     * Entries are keyed by feature name, so if two rows for the same client key share a name the
     * later row wins. A null or empty cursor yields an empty map, and the cursor is closed even if
     * reading a row throws.
     */
    public static HashMap<String, FeatureEntry> loadByClientKey(String clientKey, Context context) {
        HashMap<String, FeatureEntry> entries = new HashMap<String, FeatureEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, "ClientKey = ?", new String[]{clientKey}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FeatureEntry entry = new FeatureEntry();
                    entry.readFromCursor(cursor);
                    entries.put(entry.featureName, entry);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    public static void createTable(SQLiteDatabase db) {
        //Schema for the cached feature key-value pairs received from Launch Darkly
        //_id = row id for the feature entry
        //feature_name = identifier of the feature
        //value = value of the feature, a boolean marker string or any other string
        //flags = bits telling whether the feature has a default value and whether it has changed
        //ClientKey = identifies the client the feature was fetched for
        String createTableQuery = "create table " + "Feature"
                + " (_id integer primary key autoincrement, "
                + "feature_name" + " text, "
                + "value" + " text, "
                + "flags" + " integer, "
                + "ClientKey" + " text "
                + ");";
        db.execSQL(createTableQuery);
    }

    /**
     * All cached rows are discarded and the table is rebuilt empty; the version arguments and
     * context play no part.
     */
    public static void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        db.execSQL("DROP TABLE IF EXISTS Feature");
        createTable(db);
    }

    /**
     * With no row id the entry becomes an insert, otherwise an update matched on _id. Only an
     * insert with allowIndex gets a batchIndex, because only an insert result carries a new row
     * URI. For example, if the list already holds 3 operations, the insert is added at size 4 and
     * batchIndex becomes 3.
     */
    public void addSaveOperation(ArrayList<ContentProviderOperation> operations, boolean allowIndex) {
        boolean isNew = !hasRowId();
        ContentProviderOperation.Builder builder = isNew ? ContentProviderOperation.newInsert(CONTENT_URI) : ContentProviderOperation.newUpdate(CONTENT_URI).withSelection("_id= ?", new String[]{Long.toString(rowId)});
        builder.withValues(toContentValues());
        operations.add(builder.build());
        if (isNew && allowIndex) {
            batchIndex = operations.size() - 1;
        } else {
            batchIndex = -1;
        }
    }

    public String getFeatureName() {
        return featureName;
    }
    Object getFeatureValue() {
        return featureValue;
    }

    long getRowId() {
        return rowId;
    }
    @Override
    public boolean equals(Object o) {
        // clientKey and batchIndex are not compared. featureName on this side must be non-null or
        // the comparison throws.
        return o instanceof FeatureEntry && rowId == ((FeatureEntry)o).rowId && featureName.equals(((FeatureEntry)o).featureName)
                && Objects.equal(featureValue, ((FeatureEntry)o).featureValue) && flags == ((FeatureEntry)o).flags;
    }

    public boolean hasRowId() {
        return rowId != -1L;
    }

    public void readFromCursor(Cursor cursor) {
        rowId = cursor.getLong(0);
        featureName = cursor.getString(1);
        String entryValue = cursor.getString(2);
        /* Booleans are stored as "LaunchDarkly.Boolean.True" and "LaunchDarkly.Boolean.False"
         * and are mapped back to Boolean.TRUE and Boolean.FALSE; any other value stays a String.
         */
        if("LaunchDarkly.Boolean.True".equals(entryValue)) {
            featureValue = Boolean.TRUE;
        } else if("LaunchDarkly.Boolean.False".equals(entryValue)) {
            featureValue = Boolean.FALSE;
        } else {
            featureValue = entryValue;
        }
        flags = cursor.getInt(3);
        clientKey = cursor.getString(4);
    }

    /**
     * Touches only bit 1: with flags 2, true gives 3 and false leaves 2.
     */
    public void setDefaultFlag(boolean isDefault) {
        if (isDefault) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Touches only bit 2: with flags 3, false gives 1 and true leaves 3.
     */
    public void setChangedFlag(boolean isChanged) {
        if (isChanged) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
    }

    void setFeatureName(String featureName) {
        this.featureName = featureName;
    }
    void setFeatureValue(Object featureValue) {
        this.featureValue = featureValue;
    }

    void setRowId(long rowId) {
        this.rowId = rowId;
    }

    void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * A null value is written as a null column. Any type other than Boolean or String makes this
     * throw, and the exception passes out through addSaveOperation to whoever builds the batch.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("feature_name", this.featureName);
        String featureValueString = null;
        if(featureValue != null) {
            if(featureValue instanceof Boolean) {
                featureValueString = (Boolean) featureValue ? "LaunchDarkly.Boolean.True" : "LaunchDarkly.Boolean.False";
            } else if(featureValue instanceof String) {
                featureValueString = (String) featureValue;
            } else {
                // Only Boolean and String values can be stored
                throw new IllegalArgumentException("mFeatureValue is neither Boolean nor String");
            }
        }
        contentValues.put("value", featureValueString);
        contentValues.put("flags", flags);
        contentValues.put("ClientKey", this.clientKey);
        return contentValues;
    }
}
