/*
 * Keeps the auto-configuration state in a SQLite table and treats that table as holding one
 * record: the user input, the config and migration store URLs, a scheduled flag, three timestamps
 * and a storefront validity string. Callers get an instance from load, which reads the first row
 * returned or gives an empty instance with id 0 when the table has no rows, then change it with
 * the setters and call save. save runs load again to choose between updating the stored row and
 * inserting a new one. delete empties the table. getAllConfigURIsFromDb reads only the config URL
 * column, from every row.
 */
package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The following columns are persisted to the registry table
 * <ul>
 * <li>ID: the generated id [primary key]</li>
 * <li>input: the input string for which we have config data</li>
 * <li>configUrl: the url of the config store</li>
 * <li>migrationUrl: the url of the migration store</li>
 * <li>scheduled: whether this registry is scheduled</li>
 * <li>userInputTimeStamp: the user input timestamp</li>
 * <li>scheduledTimeStamp: the scheduled timestamp</li>
 * <li>scheduleCompleteTimeStamp: the schedule complete timestamp</li>
 * <li>storeFrontValidUntil: the storefront validity</li>
 * </ul>
 * */
public class Registry implements BaseColumns, RegistryNotion {
    private static final String TAG = "Registry";

    private static final String TABLE_NAME = "registry";

    // For SQLite we don't really have a bool data type, so we do store an int for that
    private static final String COLUMN_INPUT = "input";
    private static final String COLUMN_CONFIG_STORE_URL = "configUrl";
    private static final String COLUMN_CONFIG__MIGRATION_URL = "migrationUrl";
    private static final String COLUMN_SCHEDULED = "scheduled";
    private static final String COLUMN_USER_INPUT_TIMESTAMP = "userInputTimestamp";
    private static final String COLUMN_SCHEDULE_TIMESTAMP = "scheduledTimestamp";
    private static final String COLUMN_SCHEDULE_COMPLETE_TIMESTAMP = "scheduleCompleteTimestamp";
    private static final String COLUMN_STOREFRONT_VALID_TIME = "storeFrontValidUntil";

    /**
     * Package-visible DDL for creating the table; the scheduled flag is an INTEGER, and the
     * storefront validity is TEXT, so it is stored and returned without any parsing.
     */
    static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + Registry.TABLE_NAME + " (" +
                    Registry._ID + " INTEGER PRIMARY KEY," +
                    Registry.COLUMN_INPUT + " TEXT," +
                    Registry.COLUMN_CONFIG_STORE_URL + " TEXT," +
                    Registry.COLUMN_CONFIG__MIGRATION_URL + " TEXT," +
                    Registry.COLUMN_SCHEDULED + " INTEGER," +
                    Registry.COLUMN_USER_INPUT_TIMESTAMP+ " INTEGER," +
                    Registry.COLUMN_SCHEDULE_TIMESTAMP + " INTEGER," +
                    Registry.COLUMN_SCHEDULE_COMPLETE_TIMESTAMP + " INTEGER," +
                    Registry.COLUMN_STOREFRONT_VALID_TIME + " TEXT"+
                    ")";

    /**
     * The matching DROP statement, using IF EXISTS so it runs even when the table was never
     * created.
     */
    static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + Registry.TABLE_NAME;

    /**
     * Columns requested by load; load looks up each index by name, so the order here does not have
     * to match the order of the reads.
     */
    private static final String[] PROJECTION = {
            Registry._ID,
            Registry.COLUMN_INPUT,
            Registry.COLUMN_CONFIG_STORE_URL,
            Registry.COLUMN_CONFIG__MIGRATION_URL,
            Registry.COLUMN_SCHEDULED,
            Registry.COLUMN_USER_INPUT_TIMESTAMP,
            Registry.COLUMN_SCHEDULE_TIMESTAMP,
            Registry.COLUMN_SCHEDULE_COMPLETE_TIMESTAMP,
            Registry.COLUMN_STOREFRONT_VALID_TIME
    };

    /**
     * Stays 0 until a stored row is loaded; rowids that SQLite assigns start at 1, so 0 means
     * nothing was read.
     */
    private long id;
    private String input;
    private String configStoreUrl;
    private String migrationUrl;
    private boolean scheduled;
    private long userInputTimestamp;
    private long scheduledTimestamp;
    private long scheduleCompleteTimestamp;
    private String storeFrontValidUntil;

    /**
     * The constructor is private, so the only way to get an instance from outside is load.
     */
    private Registry() {

    }

    /**
     * Builds one URI for each row's config URL. Any exception, such as URI.create rejecting a
     * malformed string, is logged and ends the loop. The URIs collected before it are still
     * returned. For example, with rows "a", a bad string and "c", only the URI for "a" is
     * returned.
     */
    public static List<URI> getAllConfigURIsFromDb(AutoConfigDbHelper dbHelper) {
        List<URI> uris = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String[] strings = new String[1];
        strings[0] = Registry.COLUMN_CONFIG_STORE_URL;
        try {
            // Passing null for selection, grouping and order returns every row in whatever order
            // SQLite yields.
            cursor = db.query(Registry.TABLE_NAME, strings, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String uriString = cursor.getString(cursor.getColumnIndexOrThrow(Registry.COLUMN_CONFIG_STORE_URL));
                uris.add(URI.create(uriString));
            }
        } catch (Exception e) {
            AppLog.error(TAG, "unable to getAllConfigURIsFromDb");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uris;
    }

    /**
     * There is no selection, so this takes whichever row the query returns first. With an empty
     * table the result keeps its defaults: null strings, false, and 0 for the id and the
     * timestamps.
     */
    public static Registry load(AutoConfigDbHelper dbHelper) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(
                Registry.TABLE_NAME,
                Registry.PROJECTION,
                null,
                null,
                null,
                null,
                null
        );
        Registry registry = new Registry();
        if (cursor.moveToNext()) {
            registry.id = cursor.getLong(cursor.getColumnIndexOrThrow(Registry._ID));
            registry.input = cursor.getString(cursor.getColumnIndexOrThrow(Registry.COLUMN_INPUT));
            registry.configStoreUrl = cursor.getString(cursor.getColumnIndexOrThrow(Registry.COLUMN_CONFIG_STORE_URL));
            registry.migrationUrl = cursor.getString(cursor.getColumnIndexOrThrow(Registry.COLUMN_CONFIG__MIGRATION_URL));
            registry.storeFrontValidUntil = cursor.getString(cursor.getColumnIndexOrThrow(Registry.COLUMN_STOREFRONT_VALID_TIME));
            // save writes the boolean as an integer, so only a stored 1 reads back as true and any
            // other value gives false.
            registry.scheduled = cursor.getInt(cursor.getColumnIndexOrThrow(Registry.COLUMN_SCHEDULED)) == 1;
            registry.userInputTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Registry.COLUMN_USER_INPUT_TIMESTAMP));
            registry.scheduledTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Registry.COLUMN_SCHEDULE_TIMESTAMP));
            registry.scheduleCompleteTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(Registry.COLUMN_SCHEDULE_COMPLETE_TIMESTAMP));
        }
        cursor.close();
        return registry;
    }

    /**
     * Deletes all of the current data
     *
     * @param dbHelper the dbHelper to use to perform this action
     * @return true if there were rows deleted
     */
    public boolean delete(SQLiteOpenHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the table is cleared; this instance keeps its field values, and a later save finds
        // id 0 through load and inserts a fresh row.
        return db.delete(Registry.TABLE_NAME, null, null) > 0;
    }

    @Override
    public String getConfigStoreUrl() {
        return this.configStoreUrl;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getInput() {
        return input;
    }

    @Override
    public String getMigrationStoreUrl() {
        return migrationUrl;
    }

    long getScheduleCompleteTimestamp() {
        return scheduleCompleteTimestamp;
    }

    long getScheduledTimestamp() {
        return scheduledTimestamp;
    }

    public String getStoreFrontValidUntil() {
        return storeFrontValidUntil;
    }

    long getUserInputTimestamp() {
        return userInputTimestamp;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * The target row comes from a fresh load, not from this.id. For example, on an empty table the
     * first save inserts, and the database assigns an id such as 1. A second save then loads id 1
     * and updates WHERE _ID = "1" instead of adding a second row.
     */
    public boolean save(AutoConfigDbHelper dbHelper) {
        Registry currentState = Registry.load(dbHelper);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Registry.COLUMN_INPUT, this.input);
        values.put(Registry.COLUMN_CONFIG_STORE_URL, this.configStoreUrl);
        // ContentValues binds the Boolean as 1 or 0, which matches the check in load.
        values.put(Registry.COLUMN_SCHEDULED, this.scheduled);
        values.put(Registry.COLUMN_USER_INPUT_TIMESTAMP, this.userInputTimestamp);
        values.put(Registry.COLUMN_SCHEDULE_TIMESTAMP, this.scheduledTimestamp);
        values.put(Registry.COLUMN_SCHEDULE_COMPLETE_TIMESTAMP, this.scheduleCompleteTimestamp);
        values.put(Registry.COLUMN_CONFIG__MIGRATION_URL, this.migrationUrl);
        values.put(Registry.COLUMN_STOREFRONT_VALID_TIME, this.storeFrontValidUntil);
        // The row exists, so it is overwritten with every field of this instance. The result is
        // true only when at least one row was changed.
        if (currentState.id != 0) {
            // already inserted, do update logic
            return database.update(Registry.TABLE_NAME, values, Registry._ID + " = ?", new String[]{String.valueOf(currentState.id)}) > 0;
        }
        // insert returns -1 when the row could not be written, so any other value means success.
        long id = database.insert(Registry.TABLE_NAME, null, values);
        database.close();
        return id != -1;
    }

    public void setConfigStoreUrl(String configStoreUrl) {
        this.configStoreUrl = configStoreUrl;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setMigrationUrl(String migrationUrl) {
        this.migrationUrl = migrationUrl;
    }

    /**
     * Package-private, so only code in this package can record when a schedule completed.
     */
    void setScheduleCompleteTimestamp(long scheduleCompleteTimestamp) {
        this.scheduleCompleteTimestamp = scheduleCompleteTimestamp;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setScheduledTimestamp(long scheduledTimestamp) {
        this.scheduledTimestamp = scheduledTimestamp;
    }

    public void setStoreFrontValidUntil(String validTill) {
        this.storeFrontValidUntil = validTill;
    }

    public void setUserInputTimestamp(long userInputTimestamp) {
        this.userInputTimestamp = userInputTimestamp;
    }

    /**
     * Leaves out both URLs and the storefront validity, so log lines built from it show only the
     * id, the input, the flag and the timestamps.
     */
    @Override
    public String toString() {
        return "Registry{" +
                "id=" + id +
                ", input='" + input + '\'' +
                ", scheduled=" + scheduled +
                ", userInputTimestamp=" + userInputTimestamp +
                ", scheduledTimestamp=" + scheduledTimestamp +
                ", scheduleCompleteTimestamp=" + scheduleCompleteTimestamp +
                '}';
    }
}
