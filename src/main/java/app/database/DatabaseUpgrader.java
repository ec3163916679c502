package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.io.File;

/**
 * Brings a PNAgent database left by an older version up to the current schema at start:
 * PNAgentDatabaseHelper's upgrade runs when the file is opened for writing.
 */
public class DatabaseUpgrader {
    /** The schema version PNAgentDatabaseHelper opens the file with. */
    private static final int CURRENT_VERSION = 14;

    private final Context context;

    public DatabaseUpgrader() {
        this(CitrixApplication.getApplication());
    }

    public DatabaseUpgrader(Context context) {
        this.context = context;
    }

    /** True when a database file exists whose schema version is older than the current one. */
    public boolean needsMigration() {
        File file = context.getDatabasePath(PNAgentDatabaseHelper.getDatabaseFileName());
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion() < CURRENT_VERSION;
        } finally {
            db.close();
        }
    }

    public void migrate() {
        PNAgentDatabaseHelper helper = new PNAgentDatabaseHelper(context);
        try {
            helper.getWritableDatabase();
        } finally {
            helper.close();
        }
    }
}
