/*
 * Creates and upgrades one SQLite file holding store profiles, settings, app lists, gateways, data
 * accounts and managed-app records, and moves data from older legacy tables into the unified ones.
 * SQLiteOpenHelper calls onCreate for a new file, which only runs createTables. It calls onUpgrade
 * for a file stored below version 14. That method first creates any absent tables. It then either
 * drops ProfilesTable and FavoritesTable, or adds missing columns and copies legacy stores and
 * settings. Last come version-based fixes, the sslsdk column and a rebuild of the settings table,
 * which uses the shared defaultSettings map.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.pelvaro.client.Receiver.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/*
 * Helper class for the Unified database
 */
class PNAgentDatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Held only so that onUpgrade can pass it to migrateLegacyProfiles, which reads the default
     * profile index from the default shared preferences; onCreate does not use it.
     */
    private final Context context;

    // Settings columns kept when rebuilding the settings table, mapped to their value type.
    private static final Map<String, Integer> defaultSettings = new HashMap<String, Integer>();
    /**
     * Filled once at class load, the map serves rebuildSettingsTable twice: its key set is the
     * projection read from the settings table and from the temporary copy, and its values tell
     * copyColumns whether to read each column with getInt or getLong. A column not listed here is
     * lost on a rebuild, so a new setting column has to be added here as well as to the CREATE
     * statements for UnifiedSettingsTable and its temporary copy.
     */
    static
    {
        // These local codes must stay equal to the case labels 0 and 1 in copyColumns; a column
        // mapped to any other number is skipped there and not carried over. keyboardmap is the
        // only entry read as a long.
        final int TYPE_INTEGER = 0;
        final int TYPE_LONG = 1;
        defaultSettings.put("enableExtendedKeyboard", TYPE_INTEGER);
        defaultSettings.put("sslsdk", TYPE_INTEGER);
        defaultSettings.put("keyboardmap", TYPE_LONG);
        defaultSettings.put("askBeforeExiting", TYPE_INTEGER);
        defaultSettings.put("sdCardAccessLevel", TYPE_INTEGER);
        defaultSettings.put("screenOrientation", TYPE_INTEGER);
        defaultSettings.put("sessionResolution", TYPE_INTEGER);
        defaultSettings.put("keepDisplayOn", TYPE_INTEGER);
        defaultSettings.put("audio", TYPE_INTEGER);
        defaultSettings.put("clipboardAccess", TYPE_INTEGER);
        defaultSettings.put("localIME", TYPE_INTEGER);
        defaultSettings.put("predictiveText", TYPE_INTEGER);
    }

    /**
     * The version 14 handed to SQLiteOpenHelper decides whether the framework calls onCreate (no
     * file yet) or onUpgrade (file stored with a lower version). The file name comes from a static
     * method because instance members cannot be used before the super call returns.
     */
    public PNAgentDatabaseHelper(Context context)
    {
        super(context, getDatabaseFileName(), null, 14);
        this.context = context;
    }

    /**
     * Runs only for a brand-new file, so no legacy tables or older column sets can exist and the
     * plain CREATE statements are enough.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    /**
     * Runs when the file's stored version is below 14, after which the framework records version
     * 14. Tables are created first because the column and migration helpers query the unified
     * tables and would throw on a missing one. Legacy rows are copied before their source table is
     * dropped. The settings rebuild comes last so it sees both the migrated settings row and the
     * sslsdk column added just before it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // With create table if not exists, this only adds tables the older file lacks; tables that
        // already exist keep their old column set, which addMissingColumns brings up to date. When
        // both ProfilesTable and FavoritesTable are still present, they are simply dropped and
        // neither the column additions nor the legacy copying run.
        createTables(db);

        // If the prior version of the database has already been moved to the
        // new unified store set.
        if (tableExists(db, "ProfilesTable")
                && tableExists(db, "FavoritesTable"))
        {
            // Drop the original tables
            db.execSQL("DROP TABLE IF EXISTS ProfilesTable");
            // Nothing is read from either table before it is dropped in this branch.
            db.execSQL("DROP TABLE IF EXISTS FavoritesTable");
        }
        else
        {
            // Add any missing columns to the existing tables
            addMissingColumns(db);

            // Migration from legacy databases
            if (hasLegacyTables(db)) // Do we have table that we migrate from
            {
                // Get the tableTodelete
                final String tableTodelete = migrateLegacyProfiles(context, db);

                // Only migrate when a legacy table was found
                if (tableTodelete != null)
                {
                    // Copies every row of the returned table into UnifiedStoresTable, plus a
                    // GatewaysTable row for each type-3 profile, before the drop below removes the
                    // source. The returned name is StoresTable when SettingsTable was found and
                    // ProfilesTable otherwise.
                    migrateLegacyTable(tableTodelete, db);
                    // Drop the profile table we just migrated
                    db.execSQL("DROP TABLE IF EXISTS " + tableTodelete);
                }
            }

            // If we need to set a default for sessionResolution
            if (needsSettingsRebuild(db, oldVersion))
            {
                // needsSettingsRebuild is true only below version 10. Upgrading from 9 therefore
                // sets sessionResolution to 1 on every settings row, including one just copied
                // from a legacy table. Upgrading from 10 or later leaves the stored value alone.
                setSessionResolutionDefault(db);
            }
        }

        // Runs after both branches above. Because this helper's version is 14 and upgrades start
        // from a lower stored version, the check holds on every upgrade run.
        if (needsConfigMigration(db, oldVersion))
        {
            // The update has no where clause, so it reaches every store row, both those just
            // migrated and those already present.
            markStoresConfigCompleted(db);
        }

        // Add the sslsdk column if it is missing
        addSslsdkColumn(db);

        // Rebuild the settings table
        rebuildSettingsTable(db);
   }


    /**
     * Only oldVersion decides and db is not read: 13 gives true, 14 gives false.
     */
    private boolean needsConfigMigration(SQLiteDatabase db, int oldVersion)
    {
        // Mark all stores as config completed upgrading from versions < 14
        return oldVersion < 14;
    }

    /**
     * With a null where clause and null arguments, update sets ConfigCompleted to 1 on all rows of
     * UnifiedStoresTable; on an empty table it changes nothing.
     */
    private static void markStoresConfigCompleted(SQLiteDatabase db)
    {
        final ContentValues rowValues = new ContentValues();
        rowValues.put("ConfigCompleted", 1);

        db.update("UnifiedStoresTable", rowValues, null, null);
    }

    /**
     * Sets sessionResolution to 1 in the stored settings.
     * @param db Store database
     */
    private static void setSessionResolutionDefault(SQLiteDatabase db)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put("sessionResolution", 1);

        // No where clause, so every row of UnifiedSettingsTable gets the value; the affected-row
        // count that update returns is ignored.
        db.update("UnifiedSettingsTable", rowValues, null, null);
    }

    /**
     * Copies the cursor's current row into a new UnifiedSettingsTable row, but only when all
     * eleven expected setting columns are present; the first missing one ends the method with
     * nothing inserted. sslsdk is not read from the source, so the inserted row gets the table's
     * own default for that column. The cursor must already sit on a row, which migrateProfiles and
     * migrateSettings arrange before calling.
     */
    private static void copySettingsRow(SQLiteDatabase db, Cursor srcCursor)
    {
        ContentValues newSettings = new ContentValues();

        // getColumnIndex returns -1 for a column the source table lacks. Each check below returns
        // before any value is read, so a partial settings row is never written.
        int enableExtendedKeyboard = srcCursor.getColumnIndex("enableExtendedKeyboard");
        if (enableExtendedKeyboard == -1)
        {
            return;
        }

        int keymaps = srcCursor.getColumnIndex("keyboardmap");
        if (keymaps == -1)
        {
            return;
        }

        int sdCardAccessColumn = srcCursor.getColumnIndex("sdCardAccessLevel");
        if (sdCardAccessColumn == -1)
        {
            return;
        }

        int screenOrientationColumn = srcCursor.getColumnIndex("screenOrientation");
        if (screenOrientationColumn == -1)
        {
            return;
        }

        int sessionResolutionColumn = srcCursor.getColumnIndex("sessionResolution");
        if (sessionResolutionColumn == -1)
        {
            return;
        }

        int keepDisplayOnColumn = srcCursor.getColumnIndex("keepDisplayOn");
        if (keepDisplayOnColumn == -1)
        {
            return;
        }

        // Check for missing column
        int askBeforeExitingColumn = srcCursor.getColumnIndex("askBeforeExiting");
        if (askBeforeExitingColumn == -1)
        {
            return;
        }

        // Check for missing column
        int audioColumn = srcCursor.getColumnIndex("audio");
        if (audioColumn == -1)
        {
            return;
        }

        // Check clipboardAccess column
        int clipboardAccessColumn = srcCursor.getColumnIndex("clipboardAccess");
        if (clipboardAccessColumn == -1)
        {
            return;
        }

        int localIMEColumn = srcCursor.getColumnIndex("localIME");
        if (localIMEColumn == -1)
        {
            return;
        }

        int predictiveTextColumn = srcCursor.getColumnIndex("predictiveText");
        if (predictiveTextColumn == -1)
        {
            return;
        }

        // keyboardmap alone is read with getLong, matching its long code in defaultSettings; the
        // other ten values are read as ints.
        newSettings.put("enableExtendedKeyboard", srcCursor.getInt(enableExtendedKeyboard));
        newSettings.put("keyboardmap", srcCursor.getLong(keymaps));
        newSettings.put("sdCardAccessLevel", srcCursor.getInt(sdCardAccessColumn));
        newSettings.put("screenOrientation", srcCursor.getInt(screenOrientationColumn));
        newSettings.put("sessionResolution", srcCursor.getInt(sessionResolutionColumn));
        newSettings.put("keepDisplayOn", srcCursor.getInt(keepDisplayOnColumn));
        newSettings.put("askBeforeExiting", srcCursor.getInt(askBeforeExitingColumn));
        newSettings.put("audio", srcCursor.getInt(audioColumn));
        newSettings.put("clipboardAccess", srcCursor.getInt(clipboardAccessColumn));
        newSettings.put("localIME", srcCursor.getInt(localIMEColumn));
        newSettings.put("predictiveText", srcCursor.getInt(predictiveTextColumn));

        // The values are never empty at this point because all eleven columns were found, so no
        // null-column hack is passed to insert.
        db.insert("UnifiedSettingsTable", null, newSettings);
    }

    /**
     * Copies the settings of one legacy profile: the one whose row position, not its _id, equals
     * the default profile index from preferences. For example, a stored preference of 3 gives
     * index 2, so the third row of ProfilesTable is copied. If the index is at or past the row
     * count, no settings row is written.
     */
    private static void migrateProfiles(Context context, SQLiteDatabase db)
    {
        Cursor profilesCursor = db.query("ProfilesTable", null, null, null, null, null, null);
        final int defaultProfileId = getDefaultProfileIndex(context);
        final int profilesCount = profilesCursor.getCount();
        if (profilesCount > 0)
        {
            // Browse through the list and copy the settings of the default profile
            if (profilesCursor.moveToFirst())
            {
                // The cursor moves forward once per pass, so i always equals the cursor position;
                // the match is by position in the query result, not by any id column.
                for (int i = 0; i < profilesCount; i++)
                {
                    if (defaultProfileId == i)
                    {
                        copySettingsRow(db, profilesCursor);
                    }
                    profilesCursor.moveToNext();
                }
            }
        }

        profilesCursor.close();
    }

    /**
     * Only the first row of the legacy SettingsTable is copied and any further rows are ignored.
     * An empty table leaves UnifiedSettingsTable without a migrated row.
     */
    private static void migrateSettings(SQLiteDatabase db)
    {
        Cursor settingsTableCursor = db.query("SettingsTable", null, null, null, null, null, null);
        if (settingsTableCursor != null)
        {
            if (settingsTableCursor.moveToFirst())
            {
                copySettingsRow(db, settingsTableCursor);
            }

            settingsTableCursor.close();

        }
    }

    /**
     * Database migration to add missing sslsdk column
     * @param db Store database
     */
    private static void addSslsdkColumn(SQLiteDatabase db)
    {
        // The ALTER runs every time and relies on SQLite rejecting a duplicate column. When
        // createTables made the settings table it already has sslsdk, so the exception is caught
        // and logged and the upgrade continues. On an older table the new column takes the value 2
        // in every existing row.
        try
        {
            AppLog.info("DatabaseHelper", "Adding sslsdk");

            db.execSQL("ALTER TABLE UnifiedSettingsTable ADD COLUMN sslsdk INTEGER DEFAULT 2");
        }
        catch (final SQLiteException e)
        {
            // column already exists
            AppLog.error("DatabaseHelper", AppLog.getStackTrace(e));
        }
    }

    /**
     * The cursor must come from a select of all columns on the same table, so its column names
     * show the schema at query time. Columns added here do not appear in it, which does not matter
     * because each name is checked once. The ALTER text is built by concatenating table, column
     * and type, so these have to be fixed names, as at every call in this class.
     */
    private static void addColumnIfMissing(SQLiteDatabase db, Cursor cursor, String table, String column, String type)
    {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex == -1)
        {
            db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
        }
    }

    /**
     * Brings an older AppListTable up to the columns that createTables declares after sequence,
     * with one ALTER per absent column. Each type matches the CREATE statement; for example,
     * isDsApp is TEXT in both places.
     */
    private static void addAppListColumns(SQLiteDatabase db)
    {
        Cursor appListCursor = db.query("AppListTable", null, null, null, null, null, null);

        addColumnIfMissing(db, appListCursor, "AppListTable", "isContent", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "contentAddress", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "isDsApp", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsResourceId", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsImageUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsLaunchUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsSubscriptionUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "DSSubscriptionStatus", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "DsSubscriptionId", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "DsSubscriptionIndex", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "isSSOEnabled", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "preLaunchServiceURL", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "isVPNRequired", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "fileExtension", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "isMAMApp", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "mamPackage", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "appDownloadUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "publicStoreUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "mampolicies", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "mampkgId", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "mdxCertificateHash", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "mdxApplicationType", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "appIsDesktop", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsResourceDetailsURL", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "resourcetype", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsMachinePowerOffUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsClientTypes", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsKeywords", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsIsEnabled", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsIsWorkFlowEnabled", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsIsWorkFlowWithoutClientInteraction", "INTEGER");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsSubscriptionQuestionUrl", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsSubscriptionReason", "TEXT");
        addColumnIfMissing(db, appListCursor, "AppListTable", "dsSubscriptionResponseReason", "TEXT");

        appListCursor.close();
    }

    /**
     * Called only from the branch of onUpgrade that keeps existing data, after createTables has
     * run, so every table queried here exists. UnifiedSettingsTable, GatewaysTable, BeaconTable,
     * DeviceManagementTable, the Data tables and MobileOfflineKeys get columns only from their
     * CREATE statements.
     */
    private static void addMissingColumns(SQLiteDatabase db)
    {
        addStoresColumns(db);
        addAppListColumns(db);
        addManagementColumns(db);
    }

    /**
     * Handles six managed-app tables in turn. Each table gets its own all-columns cursor, which is
     * closed before the next table is queried. A table just created by createTables already has
     * every listed column, so its checks add nothing.
     */
    private static void addManagementColumns(SQLiteDatabase db)
    {
        Cursor mamCursor = db.query("MobileAppManagement", null, null, null, null, null, null);
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "packageID", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "profileID", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "policies", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "policyTime", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "SignatureHash", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "Signature", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "UpdateAvail", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "UpdateAvailTime", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "LockedReason", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "LastCheckTime", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "LastAppLaunchTime", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "Secret1", "BLOB");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "Secret2", "BLOB");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "GeneralSecret", "BLOB");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "AppState", "INTEGER");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "dsResourceId", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "fname", "TEXT");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "icon", "BLOB");
        addColumnIfMissing(db, mamCursor, "MobileAppManagement", "downloadUrl", "TEXT");

        mamCursor.close();

        Cursor mamInstaller = db.query("maminstallertable", null, null, null, null, null, null);
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "mamprofileID", "INTEGER");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "mamapkPath", "TEXT");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "mamTmpFilePath", "TEXT");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "maminstallState", "INTEGER");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "mamPkgGUID", "TEXT");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "dsResourceId", "TEXT");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "fname", "TEXT");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "icon", "BLOB");
        addColumnIfMissing(db, mamInstaller, "maminstallertable", "downloadUrl", "TEXT");

        mamInstaller.close();

        Cursor mamSignatures = db.query("MobileAppSignatures", null, null, null, null, null, null);
        addColumnIfMissing(db, mamSignatures, "MobileAppSignatures", "appPackageName", "TEXT");
        addColumnIfMissing(db, mamSignatures, "MobileAppSignatures", "SignatureHash", "INTEGER");
        addColumnIfMissing(db, mamSignatures, "MobileAppSignatures", "Signature", "TEXT");

        mamSignatures.close();

        Cursor mamInstalledSignatures = db.query("MobileInstalledAppSignatures", null, null, null, null, null, null);
        addColumnIfMissing(db, mamInstalledSignatures, "MobileInstalledAppSignatures", "appPackageName", "TEXT");
        addColumnIfMissing(db, mamInstalledSignatures, "MobileInstalledAppSignatures", "SignatureHash", "INTEGER");
        addColumnIfMissing(db, mamInstalledSignatures, "MobileInstalledAppSignatures", "Signature", "TEXT");

        mamInstalledSignatures.close();

        Cursor mamCookiesCursor = db.query("MobileAppCookies", null, null, null, null, null, null);
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "NetworkLocation", "TEXT");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "NetworkLocationHash", "INTEGER");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "StorefrontToken", "BLOB");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "ResourcesToken", "BLOB");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "UsingAG", "INTEGER");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "NscAaacCookie", "BLOB");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "UrlRewriter", "BLOB");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "Updated", "INTEGER");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "RandomNumber", "INTEGER");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "EncryptedRandomNumber", "INTEGER");
        addColumnIfMissing(db, mamCookiesCursor, "MobileAppCookies", "OfflineAuth", "INTEGER");

        mamCookiesCursor.close();

        Cursor mamClipboard_cursor = db.query("MobileAppClipboard", null, null, null, null, null, null);
        addColumnIfMissing(db, mamClipboard_cursor, "MobileAppClipboard", "ClipText", "TEXT");
        addColumnIfMissing(db, mamClipboard_cursor, "MobileAppClipboard", "ClipData", "BLOB");
        addColumnIfMissing(db, mamClipboard_cursor, "MobileAppClipboard", "SecurityGroup", "TEXT");
        addColumnIfMissing(db, mamClipboard_cursor, "MobileAppClipboard", "Timestamp", "INTEGER");

        mamClipboard_cursor.close();
    }

    /**
     * Only these five store columns are checked here. On this path ConfigCompleted is added before
     * markStoresConfigCompleted writes to it later in onUpgrade.
     */
    private static void addStoresColumns(SQLiteDatabase db)
    {
        Cursor cursor = db.query("UnifiedStoresTable", null, null, null, null, null, null);
        addColumnIfMissing(db, cursor, "UnifiedStoresTable", "useRSAToken", "INTEGER");
        addColumnIfMissing(db, cursor, "UnifiedStoresTable", "serviceRecordId", "TEXT");
        addColumnIfMissing(db, cursor, "UnifiedStoresTable", "usingSmartCardAuth", "INTEGER");
        addColumnIfMissing(db, cursor, "UnifiedStoresTable", "ResourceAddress", "TEXT");
        addColumnIfMissing(db, cursor, "UnifiedStoresTable", "ConfigCompleted", "INTEGER");
        cursor.close();
    }

    /**
     * Writes one row into destTable from the cursor's current row. Each column named in cols is
     * read as an int for code 0 or as a long for code 1. A column the cursor lacks, or one with
     * any other code, is left out, so the destination row keeps its default for it. For example,
     * keyboardmap maps to 1 and is read through getLong, so a value beyond the int range survives
     * the copy.
     */
    private static void copyColumns(SQLiteDatabase db, Cursor srcCursor, String destTable, Map<String, Integer> cols)
    {
        final ContentValues values = new ContentValues(cols.size());
        for (final Map.Entry<String, Integer> col : cols.entrySet())
        {
            final String name = col.getKey();
            final int type = col.getValue();
            final int index = srcCursor.getColumnIndex(name);
            switch (type)
            {
                case 0:
                    if (index >= 0)
                    {
                        values.put(name, srcCursor.getInt(index));
                    }
                    break;

                case 1:
                    if (index >= 0)
                    {
                        values.put(name, srcCursor.getLong(index));
                    }
                    break;
            }
        }
        // Exactly one insert per call, whatever rows the cursor holds beyond its current one.
        db.insert(destTable, null, values);

    }

    /**
     * Every statement uses create table if not exists, so when onUpgrade runs this method again it
     * only adds absent tables. It never alters or empties a table that already exists.
     */
    private void createTables(SQLiteDatabase db)
    {
        // profileName is unique, so SQLite rejects a second store with the same name. _id is the
        // integer primary key that legacy migration fills with the old profile id, and gateway
        // rows point back to that id through GatewayProfileID.
        db.execSQL("create table if not exists "
                + "UnifiedStoresTable"
                + "(_id integer primary key,"
                + "profileName text not null unique, "
                + "ProfileType integer, "
                + "userName text, "
                + "domain text, "
                + "hostName text, "
                + "shortcutCookie integer, "
                + "safeReadApplist integer, "
                + "cipherpassword blob, "
                + "passwordIV integer, "
                + "passwordAllowSave integer, "
                + "DefaultGatewayId integer, "
                + "useRSAToken integer, "
                + "serviceRecordId text, "
                + "ResourceAddress text, "
                + "usingSmartCardAuth integer, "
                + "ConfigCompleted integer);");

        // Has no key column, and rebuildSettingsTable keeps only its first row. This column list
        // must match the temporary and re-created tables in rebuildSettingsTable and the keys of
        // defaultSettings.
        db.execSQL("create table if not exists "
                + "UnifiedSettingsTable"
                + "("
                + "enableExtendedKeyboard integer, "
                + "keyboardmap long, "
                + "sdCardAccessLevel integer, "
                + "screenOrientation integer, "
                + "sessionResolution integer, "
                + "keepDisplayOn integer, "
                + "askBeforeExiting integer, "
                + "audio integer, "
                + "sslsdk integer, "
                + "clipboardAccess integer, "
                + "localIME integer, "
                + "predictiveText integer);");

        // The columns after sequence are the ones addAppListColumns can add to older copies of
        // this table, so a new column belongs in both places.
        db.execSQL("create table if not exists "
                + "AppListTable"
                + "("
                + "_id integer primary key, "
                + "ProfileId integer, "
                + "isfolder integer, "
                + "inName text, "
                + "fName text, "
                + "description text, "
                + "folderPath text, "
                + "favorite integer, "
                + "featured integer, "
                + "mobile integer, "
                + "unikey integer, "
                + "icon blob, "
                + "screenshot blob, "
                + "sequence integer,"
                + "isContent integer,"
                + "contentAddress text,"
                + "isDsApp text,"
                + "dsResourceId text,"
                + "dsImageUrl text,"
                + "dsLaunchUrl text,"
                + "dsSubscriptionUrl text,"
                + "DSSubscriptionStatus text,"
                + "DsSubscriptionId text,"
                + "DsSubscriptionIndex text,"
                + "dsResourceDetailsURL text, "
                + "resourcetype text, "
                + "dsMachinePowerOffUrl text, "
                + "dsClientTypes text, "
                + "dsKeywords text, "
                + "dsIsEnabled integer, "
                + "dsIsWorkFlowEnabled integer, "
                + "dsIsWorkFlowWithoutClientInteraction integer, "
                + "dsSubscriptionQuestionUrl text, "
                + "dsSubscriptionReason text, "
                + "dsSubscriptionResponseReason text, "
                + "isSSOEnabled integer,"
                + "preLaunchServiceURL text,"
                + "isVPNRequired integer,"
                + "appIsDesktop integer,"
                + "isMAMApp integer,"
                + "appDownloadUrl text,"
                + "publicStoreUrl text,"
                + "mampkgId text,"
                + "mamPackage text, "
                + "mampolicies text, "
                + "mdxCertificateHash integer,"
                + "mdxApplicationType text,"
                + "fileExtension text"
                + ");");

        // GatewayID is the integer primary key and so serves as the row id. The value insert
        // returns during legacy migration is this id, and it becomes the store's DefaultGatewayId.
        db.execSQL("create table if not exists "
                + "GatewaysTable"
                + "("
                + "GatewayID integer primary key, "
                + "ProvisioningSource integer, "
                + "GatewayProfileID integer, "
                + "GatewayName text, "
                + "GatewayAuth integer, "
                + "GatewayEdition integer, "
                + "GatewayRewriteMode integer, "
                + "GatewayAddress text"
                + ");");

        // No upgrade step in this class adds columns to this table or reads from it.
        db.execSQL("create table if not exists "
                + "BeaconTable"
                + "("
                + "BeaconID integer primary key, "
                + "ProvisioningSource integer, "
                + "BeaconProfileID integer, "
                + "BeaconType integer, "
                + "BeaconAddress text"
                + ");");

        // _deviceMgmtId is the key; the separate _id column is a plain integer without any
        // constraint.
        db.execSQL("create table if not exists "
                + "DeviceManagementTable"
                + "("
                + "_deviceMgmtId integer primary key,"
                + "DeviceToken text, "
                + "DeviceId text, "
                + "DeviceName text, "
                + "DeviceType text, "
                + "DeviceModel text, "
                + "DeviceOSVersion text, "
                + "DeviceMobileIdentity text, "
                + "DeviceManagementEndpointAddress text, "
                + "PolicyServiceAddress text, "
                + "STATicketServiceAddress text, "
                + "KeyManagementServiceAddress text, "
                + "SharefileTokenServiceAddress text, "
                + "DeviceState integer, "
                + "DeviceLastCheckTime integer, "
                + "_id integer"
                + ");");

        // Keyed on the pair (_id, accountId), so the same text _id may appear once per account,
        // and a second row with the same pair is rejected.
        db.execSQL("create table if not exists "
                + "DataListTable"
                + "("
                + "_id text, "
                + "accountId integer, "
                + "fileName text, "
                + "displayName text, "
                + "filePath text, "
                + "fileType text, "
                + "parentId text, "
                + "grandParentId text, "
                + "isFavorite integer, "
                + "isDir integer, "
                + "mdfive text, "
                + "creationDate text, "
                + "fileSize integer, "
                + "canDownload integer, "
                + "canUpload integer, "
                + "fileFlags integer, "
                + "progenyeditdate text, "
                + "canView integer, "
                + "canDelete integer, "
                + "creatorName text, "
                + "creatorLName text, "
                + "creatorFName text, "
                + "isOwner integer, "
                + "canManagePermissions integer, "
                + "fileCount integer, "
                + "streamId text, "
                + "PRIMARY KEY (_id, accountId)"
                + ");");

        // Same columns and composite key as DataListTable. A column change made to one table is
        // not applied to the other, and neither table is covered by addMissingColumns.
        db.execSQL("create table if not exists "
                + "DataSearchTable"
                + "("
                + "_id text, "
                + "accountId integer, "
                + "fileName text, "
                + "displayName text, "
                + "filePath text, "
                + "fileType text, "
                + "parentId text, "
                + "grandParentId text, "
                + "isFavorite integer, "
                + "isDir integer, "
                + "mdfive text, "
                + "creationDate text, "
                + "fileSize integer, "
                + "canDownload integer, "
                + "canUpload integer, "
                + "fileFlags integer, "
                + "progenyeditdate text, "
                + "canView integer, "
                + "canDelete integer, "
                + "creatorName text, "
                + "creatorLName text, "
                + "creatorFName text, "
                + "isOwner integer, "
                + "canManagePermissions integer, "
                + "fileCount integer, "
                + "streamId text, "
                + "PRIMARY KEY (_id, accountId)"
                + ");");

        // Because the key is autoincrement, SQLite does not reuse ids of deleted rows. passwd and
        // samlToken are blobs, each stored with a separate IV integer column.
        db.execSQL("create table if not exists "
                + "DataAccountTable"
                + "(_id integer primary key autoincrement, "
                + "profileId integer, "
                + "uname text, "
                + "passwd blob, "
                + "passwdIv integer, "
                + "subdomain text, "
                + "deviceId text, "
                + "userId text, "
                + "encauth text, "
                + "isSSO integer, "
                + "authToken text, "
                + "samlToken blob, "
                + "samlTokenIv integer, "
                + "samlTimestamp text, "
                + "samlTokenExpiry text, "
                + "ssoAppUrl text, "
                + "fname text, "
                + "lname text"
                + "); ");

        db.execSQL("create table if not exists "
                + "DataDeviceTable"
                + "("
                + "_id text, "
                + "uname text, "
                + "subdomain text"
                + ");");



        // appPackageName is the primary key, so there is at most one row per package name. Every
        // other column here is also listed in addManagementColumns for older files.
        db.execSQL("create table if not exists "
        + "MobileAppManagement"
        + "("
        + "appPackageName text primary key, "
        + "packageID text, "
        + "profileID integer, "
        + "policies text, "
        + "policyTime integer, "
        + "SignatureHash interger, "
        + "Signature text, "
        + "UpdateAvail text, "
        + "UpdateAvailTime integer,"
        + "LockedReason integer,"
        + "LastCheckTime integer,"
        + "LastAppLaunchTime integer,"
        + "Secret1 blob,"
        + "Secret2 blob,"
        + "GeneralSecret blob,"
        + "AppState integer,"
        + "dsResourceId text,"
        + "fname text, "
        + "icon  blob, "
        + "downloadUrl text"
        + ");");

        // mampkgname is the key and is the only column here that addManagementColumns does not
        // add; all the others are listed there.
        db.execSQL("create table if not exists "
        + "maminstallertable"
        + "("
        + "mampkgname text primary key, "
        + "mamprofileID integer, "
        + "mamapkPath text, "
        + "mamTmpFilePath text, "
        + "maminstallState integer, "
        + "mamPkgGUID text, "
        + "dsResourceId text,"
        + "fname text, "
        + "icon  blob, "
        + "downloadUrl text"
        + ");");

        // No key, so one package name can have several signature rows.
        db.execSQL("create table if not exists "
        + "MobileAppSignatures"
        + "("
        + "appPackageName text, "
        + "SignatureHash integer, "
        + "Signature text"
        + ");");

        // Same three columns as MobileAppSignatures and likewise without a key, so a package can
        // appear in several rows.
        db.execSQL("create table if not exists "
        + "MobileInstalledAppSignatures"
        + "("
        + "appPackageName text, "
        + "SignatureHash integer, "
        + "Signature text"
        + ");");


        // ProfileId is the primary key, allowing one cookie row per profile.
        db.execSQL("create table if not exists "
        + "MobileAppCookies"
        + "("
        + "ProfileId integer primary key, "
        + "NetworkLocation text, "
        + "NetworkLocationHash integer, "
        + "StorefrontToken blob, "
        + "ResourcesToken blob, "
        + "UsingAG integer, "
        + "NscAaacCookie blob, "
        + "UrlRewriter blob, "
        + "Updated integer, "
        + "RandomNumber integer, "
        + "EncryptedRandomNumber integer, "
        + "OfflineAuth integer"
        + ");");

        // No key column, so every insert adds a new row.
        db.execSQL("create table if not exists "
        + "MobileAppClipboard"
        + "("
        + "ClipText text, "
        + "ClipData blob, "
        + "SecurityGroup text, "
        + "Timestamp integer"
        + ")");

        // Not covered by addMissingColumns, so an existing copy of this table keeps the columns it
        // was created with.
        db.execSQL("create table if not exists "
        + "MobileOfflineKeys"
        + "("
        + "profileID integer, "
        + "vaultName text, "
        + "Secret1 blob, "
        + "Secret2 blob, "
        + "GeneralSecret blob"
        + ")");
    }

    /**
     * Public and static so the constructor's super call and other classes get the same name.
     * Changing it makes SQLiteOpenHelper open a new, empty file instead of the existing one.
     */
    public static String getDatabaseFileName()
    {
        return "PNAgentDatabase";
    }

    /**
     * Checks whether the stored sessionResolution needs its default set,
     * which is the case when upgrading from versions older than 10.
     *
     * @param db Store database
     * @param oldVersion Version being upgraded from
     * @return True if the default has to be set
     */
    private static boolean needsSettingsRebuild(SQLiteDatabase db, int oldVersion)
    {
        // Only oldVersion decides; the database itself is not inspected.
        return oldVersion < 10;
    }

    /**
     * Rebuilds the settings table, leaving the existing data in place and dropping any unneeded fields.
     * @param db Validated SQLite3 database opened for write.
     */
    private static void rebuildSettingsTable(SQLiteDatabase db)
    {
        // Copies through a temporary table so that the dropped and re-created UnifiedSettingsTable
        // ends up with exactly the columns in its CREATE statement, and any column outside
        // defaultSettings disappears. Only the first row is carried over, so a table with two rows
        // ends with one. An empty table fails moveToFirst and is neither dropped nor re-created.
        try
        {
            final String tempTableName = "UnifiedSettingsTableTemp";

            // The drop and re-create happen between beginTransaction and endTransaction.
            // setTransactionSuccessful is reached only after every step has succeeded.
            db.beginTransaction();

            // There is no if not exists here, so the finally block must drop this table every
            // time, or the next rebuild on the same connection could not create it again.
            db.execSQL("create temporary table  "
                + tempTableName
                + "("
                + "enableExtendedKeyboard integer, "
                + "keyboardmap long, "
                + "sdCardAccessLevel integer, "
                + "screenOrientation integer, "
                + "sessionResolution integer, "
                + "keepDisplayOn integer, "
                + "askBeforeExiting integer, "
                + "audio integer, "
                + "sslsdk integer, "
                + "clipboardAccess integer, "
                + "localIME integer, "
                + "predictiveText integer);");

            // Projecting the keys of defaultSettings makes the query throw SQLiteException if the
            // settings table lacks any of them, such as sslsdk. That exception goes to the catch
            // block before anything is dropped, which is why addSslsdkColumn runs first in
            // onUpgrade.
            final Cursor dbCursor =
                db.query("UnifiedSettingsTable", defaultSettings.keySet().toArray(new String[0]), null, null, null, null, null);
            if (dbCursor.moveToFirst())
            {
                // Copy to the temporary table
                copyColumns(db, dbCursor, tempTableName, defaultSettings);

                // Drop the original table
                db.execSQL("drop table if exists UnifiedSettingsTable");

                // Re-create the table
                db.execSQL("create table if not exists "
                    + "UnifiedSettingsTable"
                    + "("
                    + "enableExtendedKeyboard integer, "
                    + "keyboardmap long, "
                    + "sdCardAccessLevel integer, "
                    + "screenOrientation integer, "
                    + "sessionResolution integer, "
                    + "keepDisplayOn integer, "
                    + "askBeforeExiting integer, "
                    + "audio integer, "
                    + "sslsdk integer, "
                    + "clipboardAccess integer, "
                    + "localIME integer, "
                    + "predictiveText integer);");

                // The temporary table is queried with the same projection so that copyColumns
                // finds every name, and its single row goes back into the fresh table.
                final Cursor cursor2 =
                    db.query(tempTableName, defaultSettings.keySet().toArray(new String[0]), null, null, null, null, null);
                if (cursor2.moveToFirst())
                {
                    copyColumns(db, cursor2, "UnifiedSettingsTable", defaultSettings);
                }

                cursor2.close();
            }
            dbCursor.close();

            // If we got here then we were successful and transaction should
            // be committed.
            db.setTransactionSuccessful();
        }
        catch (final SQLiteException e)
        {
            // A failure is only logged and the method returns normally, so onUpgrade continues as
            // if the rebuild had run.
            AppLog.error("DatabaseHelper", AppLog.getStackTrace(e));
        }
        finally
        {
            // Cleanup
            db.execSQL("drop table if exists UnifiedSettingsTableTemp");

            // The literal name dropped just above must match tempTableName. endTransaction closes
            // the transaction opened at the start, whether or not it was marked successful.
            db.endTransaction();
        }
    }

    // Getting profile types
    private static int getProfileType(Cursor cursor)
    {
        // Picks a store type from legacy flags in a fixed order: a nonzero DeliveryServiceType
        // gives 2, otherwise a nonzero webInterfaceType gives 1, otherwise a nonzero useAg gives
        // 3, and 0 when none apply. A missing column counts as 0. For example, DeliveryServiceType
        // 0, webInterfaceType 0 and useAg 1 give 3, while webInterfaceType 1 with useAg 1 gives 1
        // because the earlier check wins.
        int profileType = 0;

        // Get delivery service type column
        final int deliveryServiceTypeColumn = cursor.getColumnIndex("DeliveryServiceType");

        boolean useSSOIntegration = false;

        if (deliveryServiceTypeColumn >= 0)
        {
            // Check delivery service type value
            useSSOIntegration = cursor.getInt(deliveryServiceTypeColumn) != 0;
        }

        if (useSSOIntegration)
        {
            profileType = 2;
        }
        else
        {
            // Get web interface type column
            final int webInterfaceTypeColumn = cursor.getColumnIndex("webInterfaceType");

            int webInterfaceType = 0;

            if (webInterfaceTypeColumn >= 0)
            {
                webInterfaceType = cursor.getInt(webInterfaceTypeColumn);
            }

            if (webInterfaceType != 0)
            {
                profileType = 1;
            }
            else
            {
                // Get use secure gateway column
                final int useSecureGateWayColumn = cursor.getColumnIndex("useAg");

                boolean useSecureGateway = false;

                if (useSecureGateWayColumn >= 0)
                {
                    // Check use secure gateway value
                    useSecureGateway = cursor.getInt(useSecureGateWayColumn) != 0;
                }

                if (useSecureGateway)
                {
                    // Stores using secure gateway
                    profileType = 3;
                }
            }

        }
        return profileType;
    }

    // Checking if legacy tables exist
    private static boolean hasLegacyTables(SQLiteDatabase db)
    {
        // SettingsTable alone does not count, so migrateLegacyProfiles is reached only when
        // StoresTable or ProfilesTable exists.
        return tableExists(db, "StoresTable") || tableExists(db, "ProfilesTable");
    }

    /**
     * Determines if the named table exists on the database.
     *
     * @param db Database to look in
     * @param table Name of the table
     * @return True if the table exists false otherwise.
     */
    private static boolean tableExists(SQLiteDatabase db, String table)
    {
        // Lists every table in sqlite_master and compares names with String.equals, so the match
        // is case-sensitive: a table stored as profilestable would not match ProfilesTable. Each
        // call runs its own query, and a single upgrade may make several calls.
        final Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        final int tables_count = cursor.getCount();
        // Moving to the first row before the loop means the first comparison reads row zero. With
        // no tables at all, the loop body never runs.
        cursor.moveToFirst();
        final int nameidx = cursor.getColumnIndex("name");
        if (nameidx == -1)
        {
            return false;
        }
        for (int i = 0; i < tables_count; ++i)
        {
            if (table.equals(cursor.getString(nameidx)))
            {
                cursor.close();
                return true;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return false;
    }

    // Migrating from other old versions
    private static String migrateLegacyProfiles(Context context, SQLiteDatabase db)
    {
        // SettingsTable is checked first, so when it exists ProfilesTable is not read here even if
        // present. Returns the table whose store rows the caller migrates and then drops, or null
        // when neither SettingsTable nor ProfilesTable exists, as in a file holding only
        // StoresTable.
        String tableToDelete = null;

        // SettingsTable is present
        if (tableExists(db, "SettingsTable"))
        {
            migrateSettings(db);

            // With SettingsTable present, the store rows come from StoresTable and the settings
            // come from SettingsTable rather than from a profile row.
            tableToDelete = "StoresTable";

            // The settings row has been copied, drop the old settings table
            db.execSQL("DROP TABLE IF EXISTS SettingsTable");

        }
        // ProfilesTable is present
        else if (tableExists(db, "ProfilesTable"))
        {
            migrateProfiles(context, db);

            // Here one table supplies both the default profile's settings, copied just above, and
            // the store rows that the caller migrates next.
            tableToDelete = "ProfilesTable";
        }
        return tableToDelete;
    }

    // Conforms old version database table with new
    // UnifiedStoresTable database
    private static void migrateLegacyTable(String oldTable, SQLiteDatabase db)
    {
        // Requires each profile column checked below. The first one missing closes the cursor,
        // logs an error and returns before any row is written, so either every row is migrated or
        // none is.
        final Cursor legacyProfilesCursor = db.query(oldTable, null, null, null, null, null, null);

        int count;
        // Positions on row zero; the loop then walks getCount rows with moveToNext, so an empty
        // table inserts nothing.
        legacyProfilesCursor.moveToFirst();

        // Get the profile name column
        final int profileNameColumn = legacyProfilesCursor.getColumnIndex("profileName");
        if (profileNameColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Profile Name column not found, exiting");
            return;
        }

        // get the user name column
        final int userNameColumn = legacyProfilesCursor.getColumnIndex("userName");
        if (userNameColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "User Name column not found, exiting");
            return;
        }

        // Get the password saved column
        final int passwordAllowSaveColumn = legacyProfilesCursor.getColumnIndex("passwordAllowSave");
        if (passwordAllowSaveColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Password allow save column not found, exiting");
            return;
        }

        // Get the password column
        final int passwordColumn = legacyProfilesCursor.getColumnIndex("cipherpassword");
        if (passwordColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "password column not found, exiting");
            return;
        }

        // Get the Password IV Type column
        final int passwordIVTypeColumn = legacyProfilesCursor.getColumnIndex("passwordIV");
        if (passwordIVTypeColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Password IV Type column not found, exiting");
            return;
        }

        // Get the Domain column
        final int domainPosition = legacyProfilesCursor.getColumnIndex("domain");
        if (domainPosition == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Domain column not found, exiting");
            return;
        }

        // Get the Address column
        final int addressPosition = legacyProfilesCursor.getColumnIndex("hostName");
        if (addressPosition == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Address column not found, exiting");
            return;
        }

        // Get the Profile ID column
        final int profileIdPosition = legacyProfilesCursor.getColumnIndex("_id");
        if (profileIdPosition == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Profile ID column not found, exiting");
            return;
        }

        // Get the Use RSA Soft Token column
        final int useRSASoftTokenColumn = legacyProfilesCursor.getColumnIndex("useRSAToken");
        if (useRSASoftTokenColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Use RSA Soft token column not found, exiting");
            return;
        }

        final int agTypeColumn = legacyProfilesCursor.getColumnIndex("agType");
        if (agTypeColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "AG Type column not found, exiting");
            return;
        }

        final int agAuthColumn = legacyProfilesCursor.getColumnIndex("agAuth");
        if (agAuthColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "AG Auth column not found, exiting");
            return;
        }
        // Get the Safe read app list column
        final int safeReadAppListColumn = legacyProfilesCursor.getColumnIndex("safeReadApplist");
        if (safeReadAppListColumn == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "Safe read app list column not found, exiting");
            return;
        }

        // Get the shortcut Cookie column
        final int shortcutCookiePosition = legacyProfilesCursor.getColumnIndex("shortcutCookie");
        if (shortcutCookiePosition == -1)
        {
            legacyProfilesCursor.close();
            AppLog.error("DatabaseHelper", "shortcut cookie column not found, exiting");
            return;
        }

        count = legacyProfilesCursor.getCount();
        for (int i = 0; i < count; i++)
        {
            // Get the profile name column Value
            final String profileName = legacyProfilesCursor.getString(profileNameColumn);

            // Get the username Column Value
            final String userName = legacyProfilesCursor.getString(userNameColumn);

            // Get the password allow save column Value
            final int passwordAllowSave = legacyProfilesCursor.getInt(passwordAllowSaveColumn);

            // Get the password Column Value
            byte[] password;

            // If no save password
            if (passwordAllowSave == 0)
            {
                // Set cipher password to null
                password = null;
            }
            else
            {
                // Save actual password
                password = legacyProfilesCursor.getBlob(passwordColumn);
            }

            // Get the Password IV type column Value
            final int passwordIVType = legacyProfilesCursor.getInt(passwordIVTypeColumn);

            // Get the Domain Column Value
            final String domain = legacyProfilesCursor.getString(domainPosition);

            // Get the Address Column Value
            final String address = legacyProfilesCursor.getString(addressPosition);

            // Get the profile ID column value
            final long profileId = legacyProfilesCursor.getLong(profileIdPosition);

            // getProfileType reads optional columns from the current row, and its result decides
            // below whether a gateway row is created.
            int profileType = getProfileType(legacyProfilesCursor);

            final boolean useRSASoftToken = (legacyProfilesCursor.getInt(useRSASoftTokenColumn) != 0);

            final int agType = legacyProfilesCursor.getInt(agTypeColumn);
            final int agAuth = legacyProfilesCursor.getInt(agAuthColumn);

            // Stays -1 as the store's DefaultGatewayId for every profile type other than 3.
            int defaultGatewayId = -1;

            // Stores using secure gateway get a gateway entry
            if (profileType == 3)
            {
                // A type-3 store gets its own GatewaysTable row. It uses the legacy hostName as
                // the gateway address and the old profile id as GatewayProfileID, with an empty
                // name and rewrite mode -1.
                final ContentValues gatewayValues = new ContentValues();

                gatewayValues.put("GatewayName", "");
                gatewayValues.put("GatewayProfileID", profileId);
                gatewayValues.put("GatewayAuth", agAuth);
                gatewayValues.put("GatewayEdition", agType);
                gatewayValues.put("GatewayRewriteMode", -1);
                gatewayValues.put("GatewayAddress", address);

                // insert returns the new row id, which for GatewaysTable equals GatewayID, or -1
                // on error. The cast narrows that long to an int.
                defaultGatewayId = (int) db.insert("GatewaysTable", null, gatewayValues);
            }

            // Setup the values
            final ContentValues rowValues =
                ProfileDatabase.buildProfileValues(profileName, profileType, userName, password, passwordIVType, domain, address, defaultGatewayId,
                    useRSASoftToken, null, false, false);

            // set the password allow save column Value and safe read app list
            rowValues.put("passwordAllowSave", passwordAllowSave);

            // Together with passwordAllowSave above and _id below, these puts replace any value
            // that buildProfileValues placed under the same keys. Keeping _id carries the old
            // profile id over as the new store key.
            final int safeReadAppList = legacyProfilesCursor.getInt(safeReadAppListColumn);
            rowValues.put("safeReadApplist", safeReadAppList);

            // set the shortcut cookie
            final int shortcutCookie = legacyProfilesCursor.getInt(shortcutCookiePosition);
            rowValues.put("shortcutCookie", shortcutCookie);

            // Set the profile ID Value
            rowValues.put("_id", profileId);

            // profileName is unique in UnifiedStoresTable, so a legacy row with a repeated name is
            // not stored. insert signals that only through its -1 result, which is ignored, and
            // the loop moves on to the next row.
            db.insert("UnifiedStoresTable", null, rowValues);
            legacyProfilesCursor.moveToNext();
        }

        legacyProfilesCursor.close();
    }

    /*
     * Gets the index of the default profile from the shared preferences
     */
    private static int getDefaultProfileIndex(Context application)
    {
        // Turns the stored DefaultProfileKey into a zero-based row position. Unset (-1) and 0 both
        // give 0, and any larger value is lowered by one, so 1 gives 0 and 3 gives 2. Other
        // negative values are returned unchanged, and then no row position matches in
        // migrateProfiles.
        int defaultProfileIdx =
            PreferenceManager.getDefaultSharedPreferences(application).getInt("DefaultProfileKey", -1);

        // Check if default profile idx is set
        if (defaultProfileIdx == -1)
        {
            // If not set use first
            defaultProfileIdx = 0;
        }
        else if (defaultProfileIdx > 0)
        {
            // Get default profile id
            defaultProfileIdx -= 1;
        }
        return defaultProfileIdx;
    }
}
