/*
 * Opens one SQLite database file with a single table of typed blobs at schema version 1, and
 * creates that table on first use.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The agent-app bridge's store (com.pelvaro.xmhl.SecureProvider): one "storage" table of data
 * blobs, one row a type.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "xmhl_secure.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row must have a type, while its data may be null.
        db.execSQL("CREATE TABLE storage (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all stored rows are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS storage");
        onCreate(db);
    }
}
