/*
 * Checks the upgrade of a version 13 database in the legacy layout. Opening it through
 * PNAgentDatabaseHelper must move each StoresTable row into UnifiedStoresTable, create a gateway
 * row for a store that uses one, and drop StoresTable. The test writes the old schema directly
 * with SQLiteDatabase at the helper's file name and sets its version. getWritableDatabase then
 * runs the helper's upgrade on that file.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PNAgentDatabaseHelperTest {

    @Test
    public void legacyStoresMoveToTheUnifiedTable() {
        Context context = RuntimeEnvironment.getApplication();
        // A version 13 database of the legacy layout: StoresTable with its SettingsTable.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(PNAgentDatabaseHelper.getDatabaseFileName()), null);
        // The insert below gives values by position, so 7 is _id, 3 passwordIV, 1 useRSAToken, 2
        // agType, 4 agAuth, 9 shortcutCookie and the last 1 useAg.
        legacy.execSQL("create table StoresTable (_id integer primary key, profileName text, userName text, passwordAllowSave integer,"
                + " cipherpassword blob, passwordIV integer, domain text, hostName text, useRSAToken integer, agType integer,"
                + " agAuth integer, safeReadApplist integer, shortcutCookie integer, useAg integer)");
        legacy.execSQL("create table SettingsTable (sessionResolution integer)");
        legacy.execSQL("insert into StoresTable values (7, 'Work', 'ann', 1, x'0102', 3, 'corp', 'https://gw.example.com', 1, 2, 4, 1, 9, 1)");
        legacy.execSQL("insert into SettingsTable values (0)");
        // The stored version tells the helper which upgrade steps to run when it opens the file;
        // closing here releases the file for it.
        legacy.setVersion(13);
        legacy.close();

        SQLiteDatabase db = new PNAgentDatabaseHelper(context).getWritableDatabase();
        Cursor store = db.rawQuery("select * from UnifiedStoresTable", null);
        assertTrue(store.moveToFirst());
        assertEquals("Work", store.getString(store.getColumnIndexOrThrow("profileName")));
        assertEquals(3, store.getInt(store.getColumnIndexOrThrow("ProfileType")));
        assertEquals("https://gw.example.com", store.getString(store.getColumnIndexOrThrow("hostName")));
        assertEquals(1, store.getInt(store.getColumnIndexOrThrow("useRSAToken")));
        assertEquals(1, store.getInt(store.getColumnIndexOrThrow("ConfigCompleted")));
        // The gateway row is found by the rowid in the store's DefaultGatewayId, and it must hold
        // the store's _id 7 and its agAuth 4.
        int gatewayId = store.getInt(store.getColumnIndexOrThrow("DefaultGatewayId"));
        store.close();
        // A store behind a gateway gets its gateway row, pointing back at the store.
        Cursor gateway = db.rawQuery("select GatewayProfileID, GatewayAuth from GatewaysTable where rowid = ?", new String[]{String.valueOf(gatewayId)});
        assertTrue(gateway.moveToFirst());
        assertEquals(7, gateway.getInt(0));
        assertEquals(4, gateway.getInt(1));
        gateway.close();
        // An empty lookup in sqlite_master shows that the legacy table was dropped after the move.
        Cursor tables = db.rawQuery("select name from sqlite_master where name = ?", new String[]{"StoresTable"});
        assertFalse(tables.moveToFirst());
        tables.close();
    }
}
