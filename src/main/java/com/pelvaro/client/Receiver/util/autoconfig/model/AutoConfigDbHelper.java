/*
 * Opens the SQLite database "AutoConfig.db" that holds the preference_metadata, registry and
 * user_input tables, and shares one Gson instance with callers. The Registry and UserInput classes
 * supply their own create and drop statements, which this helper runs when the schema is built or
 * upgraded. doInTransaction lets a caller group several writes made through this helper into one
 * transaction.
 */
package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.Gson;

import java.util.function.Consumer;

public class AutoConfigDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "AutoConfig.db";
    private static final String TAG = "AutoConfigDbHelper";

    private final Gson mGson = new Gson();

    public AutoConfigDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs the consumer inside a transaction on the writable database. The transaction is marked
     * successful only if the consumer returns normally, and endTransaction in the finally block
     * then commits; otherwise all of its writes are rolled back and the exception is logged and
     * rethrown.
     */
    public void doInTransaction(Consumer<AutoConfigDbHelper> runnable) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            runnable.accept(this);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            // log and rethrow
            AppLog.errorWithThrowable(TAG, "doInTransaction: Got the following while doing a transaction: ", exception);
            throw exception;
        } finally {
            db.endTransaction();
        }

    }

    public Gson getGson() {
        return mGson;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE preference_metadata (_id INTEGER PRIMARY KEY,key TEXT,type INTEGER,value TEXT,default_value TEXT,int_value INTEGER,int_default_value INTEGER,float_value REAL, float_default_value REAL,string_set_value TEXT,string_set_default_value TEXT,user_override INTEGER,modified INTEGER,timestamp INTEGER)");
        db.execSQL(Registry.SQL_CREATE_ENTRIES);
        db.execSQL(UserInput.SQL_CREATE_ENTRIES);
    }

    /**
     * Any version change drops all three tables and recreates them, so every stored row is lost on
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables and create them again
        db.execSQL("DROP TABLE IF EXISTS preference_metadata");
        db.execSQL(Registry.SQL_DELETE_ENTRIES);
        db.execSQL(UserInput.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
