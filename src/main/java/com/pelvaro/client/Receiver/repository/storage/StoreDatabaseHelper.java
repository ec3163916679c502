/*
 * Opens and versions the app's internal SQLite database as a lazily built singleton, and fronts
 * the table objects that read and write it. The constructor hands this helper, and where needed
 * the shared key-store cipher, to each table object; nearly every public method then forwards one
 * call to one of them. getStores also attaches stored service endpoints to aggregated StoreFront
 * stores, and updateStore clears preference refresh timestamps for them. The platform calls
 * onCreate for a new file, or onUpgrade to walk the stored version one step at a time up to 22,
 * and then onOpen, which turns on foreign-key enforcement. Static helpers render cursor rows as
 * text.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.storage.LeaseNodeClient;
import lease.LeaseNode;
import app.storage.sync.SyncMetaDataStore;
import app.featureflag.FeatureFlags;
import com.pelvaro.client.Receiver.fcm.PushDataSourceSharedPref;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ReceiverHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * StoreDatabaseHelper
 * Owns the app's internal database, its tables and their upgrades.
 */
public class StoreDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each collaborator field is assigned once in the constructor and receives this helper; the
     * ones built with keyStore also share that cipher instance.
     */
    private Encryption keyStore;
    private MagnifierHolder storeList;
    private PnaFavoritesTable prefs;
    private EventHubDataTable cred;
    private PinnedAppsTable service;
    private FtaAppsTable fta;
    private ServiceEndpointsDao headers;
    private LeasePropertiesDao tokenStorage;
    private WebSaaSPolicyStorage document;
    private SyncMetaDataStore itemStore;

    /**
     * The holder idiom defers construction until getInstance first touches InstanceHolder, and JVM
     * class initialization guarantees the helper is built exactly once even with concurrent
     * callers.
     */
    private static class InstanceHolder {
        static final StoreDatabaseHelper instance = new StoreDatabaseHelper();
    }

    //client uses this method to get access to the single instance of this class
    public static StoreDatabaseHelper getInstance() {
        return InstanceHolder.instance;
    }

    private StoreDatabaseHelper() {
        // The constructor does not open the file; SQLiteOpenHelper opens it on the first
        // getReadableDatabase or getWritableDatabase call, which is when onCreate, onUpgrade and
        // onOpen run. Version 22 must match the last onUpgrade case (21 to 22); raising it needs a
        // new case and step.
        super(CitrixApplication.getAppContext(), "CitrixReceiverInternal", null, 22);
        // The cipher is fetched before the table objects so the ones that encrypt can be given it.
        keyStore = KeyStoreCipher.getInstance();
        storeList = new MagnifierHolder(this, keyStore);
        prefs = new PnaFavoritesTable(this);
        cred = new EventHubDataTable(this, keyStore);
        service = new PinnedAppsTable(this);
        fta = new FtaAppsTable(this, keyStore);
        headers = new ServiceEndpointsDao(this, keyStore);
        tokenStorage = new LeasePropertiesDao(this, keyStore);
        document = new WebSaaSPolicyStorage(this);
        itemStore = new SyncMetaDataStore(this, KeyStoreCipher.getInstance());
    }

    private void clearRefreshTimestamps() {
        // Called only from updateStore for aggregated StoreFront stores. Both last-refresh keys
        // are removed rather than reset, so readers of fcmSharedPreference find no stored time;
        // each apply commits what the editor has queued so far and writes to disk asynchronously.
        SharedPreferences sharedPreferences = CitrixApplication.getAppContext().getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.remove("PreferenceWebSaaSPolicyLastRefreshTime").apply();
        prefEditor.remove("PreferenceEndpointsLastRefreshTime").apply();
    }

    /**
     * Besides adding ten StoreList columns, this step clears session cookies through the platform
     * helper before touching the schema.
     */
    private void upgradeFrom5To6(SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 5 to 6.");
        ReceiverHelper.PlatformHelper.clearSessionCookies();
        // SQLite ADD COLUMN throws a duplicate-column SQLiteException if the column exists, and an
        // uncaught exception rolls back the whole onUpgrade transaction, so each StoreList column
        // is added in exactly one step.
        db.execSQL("ALTER TABLE StoreList ADD TokenServiceURL TEXT");
        db.execSQL("ALTER TABLE StoreList ADD TokenValidationServiceURL TEXT");
        db.execSQL("ALTER TABLE StoreList ADD IsWorkspace INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD ActiveWorkspaceStoreAddress TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaPrimaryToken TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaSecondaryTokenShareFile TEXT");
        db.execSQL("ALTER TABLE StoreList ADD AthenaAuthDomain TEXT");
        db.execSQL("ALTER TABLE StoreList ADD ShareFileData TEXT");
        db.execSQL("ALTER TABLE StoreList ADD IsActiveFrontDoorStore INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD XMSHost TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 5 to 6. Completed");
    }

    private void upgradeFrom6To7(SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 6 to 7.");
        db.execSQL("ALTER TABLE StoreList ADD AccessSSODataURL TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 6 to 7. Completed");
    }

    private void upgradeFrom7To8(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 7 to 8.");
        // Web Store related columns.
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD WebUIURL TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD WebAuthUri TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD WebResourceURI TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD IsActiveStore INTEGER");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 7 to 8. Completed");
    }

    private void upgradeFrom8To9(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 8 to 9.");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD IsScreenCaptureDisabled INTEGER");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD DeviceRegistrationUrl TEXT");

        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 8 to 9. Completed");
    }

    /**
     * Adds seven StoreList columns and creates DirectICAStoreList for databases that predate it.
     */
    private void upgradeFrom9To10(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 9 to 10.");
        //OAuth Store Related Columns
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD EndpointUrl TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD AuthEndpointUrl TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD CasTicketUrl TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD OidcConfiguration TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD CustomerId TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD StoreGuId TEXT");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD CdmAccess TEXT");
        /* DirectICAStoreList table will contain all Direct ICA store information */
        String createDirectICAStoreListTable =
                "CREATE TABLE IF NOT EXISTS DirectICAStoreList (_id integer primary key autoincrement, DirectICAStore TEXT,CdmAccess TEXT,MicrophoneAccess TEXT,LocationAccess TEXT,CameraAccess TEXT);";
        // This definition already includes MicrophoneAccess, LocationAccess and CameraAccess,
        // which is why later steps that add those columns to DirectICAStoreList catch the failure.
        mSqliteDatabase.execSQL(createDirectICAStoreListTable);

        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 9 to 10. Completed");
    }

    /**
     * Placed out of numeric order; onUpgrade picks each step by switching on the current version,
     * so a method's position in the file has no effect.
     */
    private void upgradeFrom21To22(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 21 to 22.");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD AcrValues TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 21 to 22. Completed");
    }

    private void upgradeFrom10To11(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 10 to 11.");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD UserId TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 10 to 11. Completed");
    }

    private void upgradeFrom11To12(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 11 to 12");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD MicrophoneAccess TEXT");
        // Every statement shown that creates DirectICAStoreList already includes MicrophoneAccess,
        // so this ALTER throws a duplicate-column SQLiteException; catching it lets the step
        // finish and the upgrade transaction commit.
        try {
            mSqliteDatabase.execSQL("ALTER TABLE DirectICAStoreList ADD MicrophoneAccess TEXT");
        } catch (SQLiteException e) {

        }

        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 11 to 12 Completed");
    }

    private void upgradeFrom12To13(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 12 to 13.");

        // Turns on enforcement before the store-list columns are added and the existing rows are
        // migrated through the MagnifierHolder object.
        enableForeignKeys(mSqliteDatabase);
        storeList.addStoreListColumns(mSqliteDatabase);
        storeList.migrateStoreListData(mSqliteDatabase);

        // UNIQUE (StoreId, serviceName) allows one URL per service name per store, and ON DELETE
        // CASCADE drops a store's endpoints with its StoreList row while enforcement is on.
        String createStoreFrontServiceEndpointsTable =
                "CREATE TABLE IF NOT EXISTS StoreFrontServiceEndpointsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,StoreId STRING,serviceName STRING,serviceUrl STRING ,UNIQUE (StoreId,serviceName)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        mSqliteDatabase.execSQL(createStoreFrontServiceEndpointsTable);

        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 12 to 13. Completed");
    }

    private void upgradeFrom13To14(final SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 13 to 14.");

        // UNIQUE (StoreId) keeps at most one lease-properties row per store; rows cascade away
        // with their StoreList row.
        String createLeasePropertiesTable =
                "CREATE TABLE IF NOT EXISTS LeasePropertiesTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,StoreId STRING,leaseProperties STRING,UNIQUE (StoreId)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        db.execSQL(createLeasePropertiesTable);
        db.execSQL("ALTER TABLE StoreList ADD IsPreviousLogoutExplicit INTEGER");
        db.execSQL("ALTER TABLE StoreList ADD IsAdvancedWorkspaceResiliencyEnabled TEXT");
        db.execSQL("ALTER TABLE StoreList ADD LocationAccess TEXT");
        db.execSQL("ALTER TABLE StoreList ADD NGS_AAAC_Cookie TEXT");
        // Runs against the same db inside the upgrade transaction, unlike the preference
        // encryption on the next line, which a rollback would not undo.
        fta.encryptStoredUris(db);

        new PushDataSourceSharedPref().encryptOnUpgrade();

        // Builds the policy table in its version-14 form; the 17 to 18 step later adds upload_v1
        // to upgraded databases, while onCreate asks for the version-22 form directly.
        db.execSQL(WebSaaSPolicyStorage.Companion.createTableSql(14));

        Context appContext = CitrixApplication.getAppContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE);
        // Sets the force-refresh flag in fcmSharedPreference; the 20 to 21 step sets the same flag
        // again.
        sharedPreferences.edit().putBoolean("PreferenceForceRefreshEndpointsAndAccountData", true).apply();

        try {
            // Same reason as in the 11 to 12 step: the column is already part of every shown
            // DirectICAStoreList definition, so the duplicate-column failure is caught.
            db.execSQL("ALTER TABLE DirectICAStoreList ADD LocationAccess TEXT");
        }catch(SQLiteException e) {

        }

        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 13 to 14. Completed");
    }

    private void upgradeFrom14To15(final SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 14 to 15.");
        String createCLSyncMetaDataTable =
                "CREATE TABLE IF NOT EXISTS CLSyncMetaDataTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,NodeName STRING,StoreId STRING,ParentNodeId INTEGER,CreateTime STRING,Etag STRING,LastModified STRING,NodeType INTEGER,UNIQUE (_id)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        mSqliteDatabase.execSQL(createCLSyncMetaDataTable);
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD IsCacheReady INTEGER");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD Domain TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 14 to 15. Completed");
    }

    private void upgradeFrom15To16(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 15 to 16.");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD LastCLLaunchTime INTEGER");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 15 to 16. Completed");
    }

    private void upgradeFrom16To17(final SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 16 to 17.");
        // Runs the version-17 store-list statement kept on MagnifierHolder; its SQL lives there,
        // not here.
        db.execSQL(MagnifierHolder.STORE_LIST_V17_SQL);
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 16 to 17. Completed");
    }

    /**
     * Called by getStores on the freshly loaded list; stores that are not StoreFront or not
     * aggregated pass through untouched, and matching stores have their URL map replaced in place.
     */
    private void applyStoreHeaders(List<IStoreRepository.StoreInput> stores) {
        for (IStoreRepository.StoreInput store : stores) {
            // Set the HTTP headers for this StoreFront store
            if (store.getStore() instanceof StoreFrontStore && store.getStore().isAggregated()) {
                StoreFrontStore storeFrontStore = ((StoreFrontStore) store.getStore());
                // The store's title, not a separate id, is the key passed to getStoreHeaders, so
                // endpoints must have been saved under that title to be found.
                HashMap<String, String> headers = getStoreHeaders(storeFrontStore.getTitle());
                storeFrontStore.replaceUrlMap(headers);
            }
        }
    }

    private void upgradeFrom17To18(final SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 17 to 18.");
        // WebSaaSPolicy exists here because the 13 to 14 step created it.
        db.execSQL("ALTER TABLE WebSaaSPolicy ADD upload_v1 STRING");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 17 to 18. Completed");
    }

    private void upgradeFrom18To19(final SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 18 to 19.");
        db.execSQL("ALTER TABLE StoreList ADD CameraAccess TEXT");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 18 to 19. Completed");
        // The completion message is logged before this attempt; as in earlier steps, the
        // duplicate-column failure on DirectICAStoreList is caught.
        try {
            db.execSQL("ALTER TABLE DirectICAStoreList ADD CameraAccess TEXT");
        } catch(SQLiteException e) {

        }
    }

    /**
     * Appends one block for the cursor's current row, for example at position 0 with StoreId "abc"
     * and Token null and redaction on: "0 {", "   StoreId=<Value found>", "   Token=<No Value
     * Found>", "}". Without redaction a null value prints as null through string concatenation.
     */
    public static void appendCursorRow(Cursor cur, StringBuilder to, boolean redactValues) {
        String[] cols = cur.getColumnNames();
        to.append(cur.getPosition() + " {\n");
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            final String val;
            try {
                val = cur.getString(i);
                final String outputVal;
                // TextUtils.isEmpty treats both null and "" as empty, so redacted output reveals
                // only whether a value is present.
                if (redactValues) {
                    if (TextUtils.isEmpty(val)) {
                        outputVal = "<No Value Found>";
                    } else {
                        outputVal = "<Value found>";
                    }
                } else {
                    outputVal = val;
                }
                to.append("   " + col + "=" + outputVal + "\n");
            } catch (SQLiteException e) {
                // some values can't be read as strings; mark them and continue.
                to.append("   " + col + "=" + "<unprintable>" + "\n");
            }
        }
        to.append("}\n");
    }

    public static String cursorToString(Cursor cur, boolean redactValues) {
        StringBuilder buff = new StringBuilder();

        if (cur != null) {
            int startPos = cur.getPosition();
            // Position -1 sits before the first row, so the first moveToNext lands on row 0 and
            // every row is visited whatever the caller's position was.
            cur.moveToPosition(-1);

            while (cur.moveToNext()) {
                appendCursorRow(cur, buff, redactValues);
            }

            // Restores the caller's position so rendering leaves the cursor where it was found.
            cur.moveToPosition(startPos);
        }
        // The terminator is written even for a null or empty cursor, so the result is never an
        // empty string.
        buff.append("<<<<<\n");
        return buff.toString();
    }

    private void upgradeFrom19To20(final SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 19 to 20.");
        // Existing rows take the column default, so no data copy is needed for this column.
        db.execSQL("ALTER TABLE StoreList ADD PromptLoginEnabled TEXT DEFAULT FALSE");
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 19 to 20. Completed");
    }

    /**
     * The cursor must be non-null and is closed before returning, so the caller may not reuse it.
     * Values are printed unredacted. An empty cursor yields only the header and a blank line,
     * without the terminator cursorToString would add.
     */
    public static String dumpTable(String tablename, Cursor cur) {
        StringBuilder sb = new StringBuilder();
        sb.append("Table : ")
                .append(tablename).append("\n");

        if (cur.moveToFirst())
            sb.append(cursorToString(cur, false));

        sb.append("\n");
        cur.close();
        return sb.toString();
    }

    private void enableForeignKeys(final SQLiteDatabase db) {
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Called only from onUpgrade when the old version is 5 or less, after every step has run, so
     * the columns and tables the encryption writes already exist.
     */
    private void encryptAllData(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Encrypting All Data in DB");
        storeList.encryptStoreList(mSqliteDatabase);
        cred.rewriteEventHubData(mSqliteDatabase); //Event-Hub DB Data Migration
        AppLog.info("SQLLiteDBWrapper", "Encrypting All Data in DB. Completed");
    }

    /**
     * Same EventHubData definition as onCreate; IF NOT EXISTS makes the step harmless if the table
     * is already present.
     */
    private void upgradeFrom1To2(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 1 to 2.");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("EventHubData").append("(")
                .append("StoreId STRING,")
                .append("EndPoint STRING,")
                .append("Token STRING,")
                .append("Expiry STRING,")
                .append("customerId STRING,")
                .append("DsAuth STRING")
                .append(")");
        mSqliteDatabase.execSQL(sb.toString());
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 1 to 2. Completed");
    }

    /**
     * This step changes no tables; it only edits fcmSharedPreference, whose changes sit outside
     * the upgrade transaction.
     */
    private void upgradeFrom20To21(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Analysis:Upgrading from DB Version 20 to 21.");
        // Force a refresh of endpoints and account data.
        Context ctx = CitrixApplication.getAppContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean("PreferenceForceRefreshEndpointsAndAccountData", true).apply();
        // Stores -1 as the last policy refresh time, whereas clearRefreshTimestamps removes that
        // key altogether.
        prefEditor.putLong("PreferenceWebSaaSPolicyLastRefreshTime", -1L).apply();
        AppLog.info("SQLLiteDBWrapper", "Analysis:Upgrading from DB Version 20 to 21. Completed");
    }

    /**
     * Same PinnedAppsList definition as onCreate, guarded by IF NOT EXISTS.
     */
    private void upgradeFrom2To3(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 2 to 3.");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PinnedAppsList").append("(")
                .append("CurrentStore STRING,")
                .append("PinnedAppICAUri STRING,")
                .append("PinnedAppResID STRING,")
                .append("PinnedAppResPublishedContent STRING")
                .append(")");
        mSqliteDatabase.execSQL(sb.toString());
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 2 to 3. Completed");
    }

    /**
     * Also creates CasEventPayload with the same definition onCreate uses.
     */
    private void upgradeFrom3To4(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 3 to 4.");
        mSqliteDatabase.execSQL("ALTER TABLE StoreList ADD Srid TEXT");

        // Table for CAS event payloads
        String createEventPayloadDBTableQuery =
                "CREATE TABLE IF NOT EXISTS CasEventPayload(StoreId STRING,EventType STRING,TimeStamp STRING,Payload STRING)";
        mSqliteDatabase.execSQL(createEventPayloadDBTableQuery);
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 3 to 4. Completed");
    }


    /**
     * Same FTAAppsList definition as onCreate, guarded by IF NOT EXISTS.
     */
    private void upgradeFrom4To5(SQLiteDatabase mSqliteDatabase) {
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 4 to 5.");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("FTAAppsList").append("(")
                .append("StoreID STRING,")
                .append("FTAAppICAUri STRING,")
                .append("FTAAppMimeType STRING")
                .append(")");
        mSqliteDatabase.execSQL(sb.toString());
        AppLog.info("SQLLiteDBWrapper", "Upgrading from DB Version 4 to 5. Completed");
    }

    /**
     * Fetch token value for a store
     *
     * @param storeId Store id
     * @return token of storeId
     */
    public String getTokenValue(String storeId) {
        // The lease-properties table holds at most one row per StoreId, so a store maps to a
        // single stored value.
        return tokenStorage.getLeaseProperty(storeId);
    }

    public List<LeaseNodeClient> getEntries(String storeId, int nodeState) {
        return itemStore.getLocalChildren(storeId, nodeState);
    }

    public LeaseNodeClient getEntry(String storeId, String nodeName) {
        return itemStore.getLocalNodeFromMetaData(storeId, nodeName);
    }

    public List<String> getStoreStrings(Store store, String option) {
        return prefs.getPnaFavorites(store, option);
    }

    public Long findLongProperty(String storeId, Long nodeId) {
        return itemStore.getParentNodeId(storeId, nodeId);
    }

    public void removeEntry(String storeId) {
        itemStore.deleteMetaDataForStore(storeId);
    }

    public List<String> getServiceNames(String storeId) {
        return service.getPinnedAppUris(storeId);
    }

    public List<String> getServiceUrls(String storeId) {
        return service.getPinnedAppPublishedContents(storeId);
    }

    public List<String> getServiceEndpoints(String storeId) {
        return service.getPinnedAppResIds(storeId);
    }

    /**
     * Also called by applyStoreHeaders with a StoreFront store's title as the key.
     */
    public HashMap<String, String> getStoreHeaders(String storeId) {
        return headers.getServiceEndpointUrl(storeId);
    }

    public void deleteStore(String storeId) {
        // Dependent rows in the tables declared with ON DELETE CASCADE on StoreList(StoreId) are
        // removed along with the record only while foreign keys are on, which onOpen ensures for
        // writable connections.
        storeList.deleteStoreRecord(storeId);
    }

    public String getHeaderValue(String key, String header) {
        return headers.getServiceEndpointByName(key, header);
    }

    public void setEntryIds(String storeId, HashSet<Long> nodeIds) {
        itemStore.resetMetaDataForNodes(storeId, nodeIds);
    }

    public List<IStoreRepository.StoreInput> getStores() {
        // Endpoint maps are attached after loading, so callers receive aggregated StoreFront
        // stores with their URL maps already replaced.
        List<IStoreRepository.StoreInput> list = storeList.getStoreRecords();
        applyStoreHeaders(list);
        return list;
    }

    public WebSaaSPolicyDocument getDocument(String policyName, String policyVersion) {
        return document.loadPolicy(policyName, policyVersion);
    }

    public void setStoreFlag(String storeId, boolean flag) {
        storeList.setStoreFlag(storeId, flag);
    }

    public void clearStore(String storeId) {
        storeList.clearStoreData(storeId);
    }

    public void setStoreTimestamp(String storeId, long ttl) {
        storeList.setStoreSyncTimestamp(storeId, ttl);
    }

    public long getLongPropertyOrDefault(String storeId, LeaseNode property, long defaultValue) {
        return itemStore.insertMetaData(storeId, property, defaultValue);
    }

    public int countEntries(String storeId, String nodeType) {
        return storeList.countStoreEntries(storeId, nodeType);
    }

    public long getLongPropertyInRange(String storeId, LeaseNode nodeValue, long upperBoundary, long lower) {
        return itemStore.updateMetaData(storeId, nodeValue, upperBoundary, lower);
    }

    public boolean isTokenValid(String aFetchedToken, String accessToken) {
        return tokenStorage.insertOrUpdateLeaseProperties(aFetchedToken, accessToken);
    }

    public boolean setStoreHeaders(String storeId, HashMap<String, String> headerMap) {
        return headers.insertServiceEndpoints(storeId, headerMap);
    }

    public boolean insertCredentials(String dsSsoTicket, String customerId, String accessUri, String casTicketUri, String cameraAccess, String dxaCapabilityToken) {
        return cred.addEventHubData(dsSsoTicket, customerId, accessUri, casTicketUri, cameraAccess, dxaCapabilityToken);
    }

    public int updateRecord(String storeId, String nodeName, String nodeValue) {
        return fta.addFtaApp(storeId, nodeName, nodeValue);
    }

    public int updateStoreField(Store store, String nodeName, String value) {
        return prefs.removePnaFavorite(store, nodeName, value);
    }

    public int insertServiceEndpoint(String storeId, String icaUri, String resourceId, String publishedContent) {
        return service.addPinnedApps(storeId, icaUri, resourceId, publishedContent);
    }

    public int addStore(String storeId, Store store) {
        return storeList.addStore(storeId, store);
    }

    public int addStores(String storeId, List<Store> storeList) {
        return this.storeList.addStores(storeId, storeList);
    }

    public int insertDocument(String policyName, WebSaaSPolicyDocument document) {
        return this.document.replacePolicies(policyName, document);
    }

    public int insertEntry(String storeId, String nodeName, String nodeValue) {
        return itemStore.findNodeId(storeId, nodeName, nodeValue);
    }

    public void clearEntries(String storeId) {
        itemStore.resetLastModifiedForStore(storeId);
    }

    public void deleteEntries(String storeId, List<Long> entriesId) {
        itemStore.deleteMetaDataByIds(storeId, entriesId);
    }

    public int countCredentials(String nodeName) {
        return cred.deleteEventHubData(nodeName);
    }

    /**
     * Runs once when the database file does not exist and builds every table in its current form,
     * so no upgrade step runs on a fresh install. StoreList is created first; several later tables
     * declare foreign keys on its StoreId.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.info("SQLLiteDBWrapper", "OnCreate Started");
        enableForeignKeys(db);
        db.execSQL(MagnifierHolder.STORE_LIST_TABLE_SQL);

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PNAList").append("(")
                .append("CurrentStore STRING,")
                .append("UserName STRING,")
                .append("PNAResourceId TEXT")
                .append(")");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("EventHubData").append("(")
                .append("StoreId STRING,")
                .append("EndPoint STRING,")
                .append("Token STRING,")
                .append("Expiry STRING,")
                .append("customerId STRING,")
                .append("DsAuth STRING")
                .append(")");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PinnedAppsList").append("(")
                .append("CurrentStore STRING,")
                .append("PinnedAppICAUri STRING,")
                .append("PinnedAppResID STRING,")
                .append("PinnedAppResPublishedContent STRING")
                .append(")");
        db.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("FTAAppsList").append("(")
                .append("StoreID STRING,")
                .append("FTAAppICAUri STRING,")
                .append("FTAAppMimeType STRING")
                .append(")");
        db.execSQL(sb.toString());

        // Table for CAS event payloads
        String createEventPayloadDBTableQuery =
                "CREATE TABLE IF NOT EXISTS CasEventPayload(StoreId STRING,EventType STRING,TimeStamp STRING,Payload STRING)";
        db.execSQL(createEventPayloadDBTableQuery);

        /* DirectICAStoreList table will contain all Direct ICA store information */
        String createDirectICAStoreListTable =
                "CREATE TABLE IF NOT EXISTS DirectICAStoreList (_id integer primary key autoincrement, DirectICAStore TEXT,CdmAccess TEXT,MicrophoneAccess TEXT,LocationAccess TEXT,CameraAccess TEXT);";
        // Created with all three access columns, so a fresh database needs none of the later
        // DirectICAStoreList ALTERs.
        db.execSQL(createDirectICAStoreListTable);

        String createStoreFrontServiceEndpointsTable =
                "CREATE TABLE IF NOT EXISTS StoreFrontServiceEndpointsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,StoreId STRING,serviceName STRING,serviceUrl STRING ,UNIQUE (StoreId,serviceName)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        db.execSQL(createStoreFrontServiceEndpointsTable);

        String createLeasePropertiesTable =
                "CREATE TABLE IF NOT EXISTS LeasePropertiesTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,StoreId STRING,leaseProperties STRING,UNIQUE (StoreId)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        db.execSQL(createLeasePropertiesTable);

        // Asks for the version-22 policy table, matching the version passed to the superclass.
        db.execSQL(WebSaaSPolicyStorage.Companion.createTableSql(22));

        String cmCLSyncMetaDataTable =
                "CREATE TABLE IF NOT EXISTS CLSyncMetaDataTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,NodeName STRING,StoreId STRING,ParentNodeId INTEGER,CreateTime STRING,Etag STRING,LastModified STRING,NodeType INTEGER,UNIQUE (_id)FOREIGN KEY (StoreId) REFERENCES StoreList(StoreId) ON DELETE CASCADE );";
        db.execSQL(cmCLSyncMetaDataTable);

        AppLog.info("SQLLiteDBWrapper", "OnCreate Succeded");
    }

    /**
     * Runs on every open after any create or upgrade; the superclass runs first, then enforcement
     * is turned on for the connection.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        enableForeignKeys(db);
    }

    /**
     * The platform runs this inside a transaction when the stored version is lower than 22; an
     * uncaught exception rolls back all schema changes, though preference edits made by the steps
     * stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info("SQLLiteDBWrapper", "OnUpgrade Started");

        // StoreList and PNAList are ensured before the steps; no step creates PNAList, so
        // databases that lack it get it here, and IF NOT EXISTS leaves an existing one alone.
        db.execSQL(MagnifierHolder.STORE_LIST_TABLE_SQL);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PNAList").append("(")
                .append("CurrentStore STRING,")
                .append("UserName STRING,")
                .append("PNAResourceId TEXT")
                .append(")");
        db.execSQL(sb.toString());

        if (oldVersion != newVersion) {
            int v = oldVersion;
            // Each case v upgrades v to v+1. From 13 to 22, for example, v runs 13 through 21 and
            // applies nine steps in order, the last adding AcrValues.
            while (v < newVersion) {
                switch (v) {
                    case 1:
                        upgradeFrom1To2(db);
                        break;
                    case 2:
                        upgradeFrom2To3(db);
                        break;
                    case 3:
                        upgradeFrom3To4(db);
                        break;
                    case 4:
                        upgradeFrom4To5(db);
                        break;
                    case 5:
                        upgradeFrom5To6(db);
                        break;
                    case 6:
                        upgradeFrom6To7(db);
                        break;
                    case 7:
                        upgradeFrom7To8(db);
                        break;
                    case 8:
                        upgradeFrom8To9(db);
                        break;
                    case 9:
                        upgradeFrom9To10(db);
                        break;
                    case 10:
                        upgradeFrom10To11(db);
                        break;
                    case 11:
                        upgradeFrom11To12(db);
                        break;
                    case 12:
                        upgradeFrom12To13(db);
                        break;
                    case 13:
                        upgradeFrom13To14(db);
                        break;
                    case 14:
                        upgradeFrom14To15(db);
                        break;
                    case 15:
                        upgradeFrom15To16(db);
                        break;
                    case 16:
                        upgradeFrom16To17(db);
                        break;
                    case 17:
                        upgradeFrom17To18(db);
                        break;
                    case 18:
                        upgradeFrom18To19(db);
                        break;
                    case 19:
                        upgradeFrom19To20(db);
                        break;
                    case 20:
                        upgradeFrom20To21(db);
                        break;
                    case 21:
                        upgradeFrom21To22(db);
                        break;
                    // A version outside 1 to 21, such as 0, is only logged and skipped, and the
                    // loop moves on to the next number.
                    default:
                        AppLog.info("SQLLiteDBWrapper", "Invalid version : " + v);
                }
                v++;
            }

            // Runs once after all steps, not inside the loop: from version 3, steps 3 to 21 run
            // and then encryptAllData; from 6 it is skipped.
            if (oldVersion <= 5) {
                //encrypt older data into new format.
                encryptAllData(db);
            }
        }
        AppLog.info("SQLLiteDBWrapper", "OnUpgrade Succeeded");
    }

    public int getPnaCount(String currentstoreUrl) {
        // Forwards to the FTA apps table object, fta, and returns its int result for the given
        // URL.
        return fta.removeStore(currentstoreUrl);
    }

    public String buildCacheKey(Context context) {
        // Concatenates the store-list part, the feature-flag part, the favourites dump, the
        // pinned-apps dump and the FTA apps text in that order, so a change in any of them changes
        // the key.
        return storeList.getStoreListCacheKeyPart() + FeatureFlags.getCacheKeyPart(context) + prefs.dumpTable() + service.dumpTable() + fta.getAllFtaApps();
    }

    public int updateStoreEntry(Store store, String nodeName, String value) {
        return prefs.addPnaFavorite(store, nodeName, value);
    }

    public int countServiceUrls(String serviceUrl, String parentName) {
        return service.removePinnedApps(serviceUrl, parentName);
    }

    public int deleteServices(String storeId, Set<String> servicesToRemove) {
        return headers.removeServiceEndpoints(storeId, servicesToRemove);
    }

    public Hashtable getCredentialsTable(final String xmsMachineId) {
        return cred.getEventHubData(xmsMachineId);
    }

    public int updateStore(String storeId, Store store) {
        // Refresh timestamps are cleared before the write, and only for aggregated StoreFront
        // stores; other store types are written without touching preferences.
        if ((store instanceof StoreFrontStore) && (store.isAggregated())) {
            clearRefreshTimestamps();
        }
        return storeList.updateStore(storeId, store);
    }

    public List<String> getPnaResources(String url) {
        // This and the next two readers all go to the FTA apps table object, each forwarding the
        // single string argument unchanged.
        return fta.getMimeTypesForStore(url);
    }

    public List<String> getPinnedApps(String storeId) {
        return fta.getStoreIdsForMimeType(storeId);
    }

    public List<String> getFtaApps(String storeId) {
        return fta.getUrisForMimeType(storeId);
    }

    public int countDocuments(String policyName) {
        // Forwards the policy name to the policy storage's removePolicy and returns its int
        // result.
        return document.removePolicy(policyName);
    }
}
