package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.DiscoveryStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.PolicyStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.util.AppLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The StoreList table: one row a store the user added, keyed by StoreId (the store's title),
 * with the text the user typed (UserInput) and the store's own settings.
 */
public class MagnifierHolder extends StoreTableBase {

    private static final String TAG = "StoreListTable";

    /** StoreList at the latest schema; the columns added by the upgrade steps are all here. */
    public static final String STORE_LIST_TABLE_SQL = "CREATE TABLE IF NOT EXISTS StoreList ("
            + "StoreId TEXT UNIQUE,UserInput TEXT,URL TEXT,Address TEXT,StoreType TEXT,FriendlyName TEXT,"
            + "IsPrimary INTEGER,IsMandatory INTEGER,IsSecure INTEGER,Srid TEXT,"
            + "TokenServiceURL TEXT,TokenValidationServiceURL TEXT,IsWorkspace INTEGER,ActiveWorkspaceStoreAddress TEXT,"
            + "AthenaPrimaryToken TEXT,AthenaSecondaryTokenShareFile TEXT,AthenaAuthDomain TEXT,ShareFileData TEXT,"
            + "IsActiveFrontDoorStore INTEGER,XMSHost TEXT,AccessSSODataURL TEXT,"
            + "WebUIURL TEXT,WebAuthUri TEXT,WebResourceURI TEXT,IsActiveStore INTEGER,"
            + "IsScreenCaptureDisabled INTEGER,DeviceRegistrationUrl TEXT,"
            + "EndpointUrl TEXT,AuthEndpointUrl TEXT,CasTicketUrl TEXT,OidcConfiguration TEXT,CustomerId TEXT,StoreGuId TEXT,CdmAccess TEXT,"
            + "UserId TEXT,MicrophoneAccess TEXT,LastSyncTime INTEGER,"
            + "IsPreviousLogoutExplicit INTEGER,IsAdvancedWorkspaceResiliencyEnabled TEXT,LocationAccess TEXT,NGS_AAAC_Cookie TEXT,"
            + "IsCacheReady INTEGER,Domain TEXT,LastCLLaunchTime INTEGER,IsRefreshing INTEGER,CameraAccess TEXT,"
            + "PromptLoginEnabled TEXT DEFAULT FALSE,AcrValues TEXT)";

    /** Version 17 keeps whether a store is being refreshed (setStoreFlag). */
    public static final String STORE_LIST_V17_SQL = "ALTER TABLE StoreList ADD IsRefreshing INTEGER";

    /** Columns whose values are stored encrypted; the rest stay plain so that they can be matched. */
    private static final String[] ENCRYPTED_COLUMNS = {"UserInput", "Address", "FriendlyName"};

    private final Encryption keyStore;

    public MagnifierHolder(SQLiteOpenHelper openHelper, Encryption keyStore) {
        super(openHelper, "StoreList");
        this.keyStore = keyStore;
    }

    /** Version 13: rows get a StoreId (the foreign key of the per-store tables) and a sync time. */
    public void addStoreListColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE StoreList ADD StoreId TEXT");
        db.execSQL("ALTER TABLE StoreList ADD LastSyncTime INTEGER");
    }

    /** Version 13: rows written before it are keyed by their URL, and StoreId becomes unique. */
    public void migrateStoreListData(SQLiteDatabase db) {
        db.execSQL("UPDATE StoreList SET StoreId = URL WHERE StoreId IS NULL");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS StoreListStoreId ON StoreList(StoreId)");
    }

    /** Databases from version 5 or lower hold plain values: they are rewritten encrypted. */
    public void encryptStoreList(SQLiteDatabase db) {
        try (Cursor cursor = db.query("StoreList", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (String column : ENCRYPTED_COLUMNS) {
                    int index = cursor.getColumnIndex(column);
                    if (index >= 0) {
                        values.put(column, encrypt(cursor.getString(index)));
                    }
                }
                db.update("StoreList", values, "URL=?", new String[]{cursor.getString(cursor.getColumnIndexOrThrow("URL"))});
            }
        } catch (Exception e) {
            AppLog.error(TAG, "encryptStoreList failed " + AppLog.getStackTrace(e));
        }
    }

    /**
     * Saves a store under its title, replacing the row it had.
     *
     * @return 0 on success, -1 on failure
     */
    public int addStore(String userInput, Store store) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            writeStore(db, userInput, store);
            db.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            AppLog.error(TAG, "addStore failed " + AppLog.getStackTrace(e));
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    public int addStores(String userInput, List<Store> stores) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            for (Store store : stores) {
                writeStore(db, userInput, store);
            }
            db.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            AppLog.error(TAG, "addStores failed " + AppLog.getStackTrace(e));
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the store's row: the repository's removal of a store (getStoreStatus) ends here.
     *
     * @return the number of rows removed
     */
    public int updateStore(String storeId, Store store) {
        return deleteRows("StoreId=?", new String[]{store.getTitle()});
    }

    public void deleteStoreRecord(String storeId) {
        deleteRows("StoreId=?", new String[]{storeId});
    }

    public void setStoreFlag(String storeId, boolean flag) {
        ContentValues values = new ContentValues();
        values.put("IsRefreshing", flag ? 1 : 0);
        getOpenHelper().getWritableDatabase().update("StoreList", values, "StoreId=?", new String[]{storeId});
    }

    public void setStoreSyncTimestamp(String storeId, long time) {
        ContentValues values = new ContentValues();
        values.put("LastSyncTime", time);
        getOpenHelper().getWritableDatabase().update("StoreList", values, "StoreId=?", new String[]{storeId});
    }

    /** Forgets when the store was last synced, so that its next enumeration fetches everything. */
    public void clearStoreData(String storeId) {
        ContentValues values = new ContentValues();
        values.put("LastSyncTime", 0L);
        values.put("IsCacheReady", 0);
        getOpenHelper().getWritableDatabase().update("StoreList", values, "StoreId=?", new String[]{storeId});
    }

    public int countStoreEntries(String storeId, String url) {
        try (Cursor cursor = getOpenHelper().getReadableDatabase().query("StoreList", new String[]{"StoreId"},
                "StoreId=? AND URL=?", new String[]{storeId, String.valueOf(url)}, null, null, null)) {
            return cursor.getCount();
        }
    }

    public List<IStoreRepository.StoreInput> getStoreRecords() {
        List<IStoreRepository.StoreInput> list = new ArrayList<>();
        try (Cursor cursor = getOpenHelper().getReadableDatabase().query("StoreList", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    Store store = readStore(cursor);
                    if (store != null) {
                        list.add(new IStoreRepository.StoreInput(decrypt(string(cursor, "UserInput")), store));
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "Skipping a store row that can't be read " + AppLog.getStackTrace(e));
                }
            }
        }
        return list;
    }

    public String getStoreListCacheKeyPart() {
        try (Cursor cursor = getOpenHelper().getReadableDatabase().rawQuery("SELECT * FROM StoreList", null)) {
            return StoreDatabaseHelper.dumpTable("StoreList", cursor);
        }
    }

    private void writeStore(SQLiteDatabase db, String userInput, Store store) throws Exception {
        ContentValues values = toValues(userInput, store);
        if (db.update("StoreList", values, "StoreId=?", new String[]{store.getTitle()}) == 0) {
            db.insertOrThrow("StoreList", null, values);
        }
    }

    private ContentValues toValues(String userInput, Store store) throws Exception {
        ContentValues values = new ContentValues();
        values.put("StoreId", store.getTitle());
        if (userInput != null) {
            values.put("UserInput", encrypt(userInput));
        }
        values.put("URL", store.getUrl() == null ? null : store.getUrl().toString());
        values.put("Address", encrypt(store.getAddress()));
        values.put("StoreType", store.getStoreType().name());
        values.put("FriendlyName", encrypt(store.getFriendlyName()));
        values.put("IsPrimary", store.isPrimary() ? 1 : 0);
        values.put("IsMandatory", store.isMandatory() ? 1 : 0);
        values.put("IsSecure", store.isSecure() ? 1 : 0);
        values.put("IsActiveStore", store.isActive() ? 1 : 0);
        if (store instanceof StoreFrontStore) {
            StoreFrontStore sf = (StoreFrontStore) store;
            values.put("IsWorkspace", sf.isAggregated() ? 1 : 0);
            values.put("CustomerId", sf.getCustomerId());
            values.put("Domain", sf.getDomain());
            values.put("WebUIURL", sf.getWebUrl());
            values.put("LastSyncTime", sf.getLastSyncTime());
            values.put("IsRefreshing", sf.isRefreshing() ? 1 : 0);
        }
        return values;
    }

    /** Builds the store of the row's type; null for a type that is not saved. */
    private Store readStore(Cursor cursor) throws Exception {
        String storeId = string(cursor, "StoreId");
        String address = decrypt(string(cursor, "Address"));
        String urlString = string(cursor, "URL");
        URL url = urlString == null ? null : new URL(urlString);
        Store store;
        switch (Store.StoreType.valueOf(string(cursor, "StoreType"))) {
            case CITRIX_STOREFRONT:
                StoreFrontStore sf = new StoreFrontStore(address, url, storeId);
                sf.setAggregate(flag(cursor, "IsWorkspace"));
                sf.setCustomerId(string(cursor, "CustomerId"));
                sf.setDomain(string(cursor, "Domain"));
                sf.setWebUrl(string(cursor, "WebUIURL"));
                sf.setLastSyncTime(cursor.getLong(cursor.getColumnIndexOrThrow("LastSyncTime")));
                sf.setRefreshing(flag(cursor, "IsRefreshing"));
                store = sf;
                break;
            case CITRIX_PNA:
                store = new PnaStore(address, url, storeId);
                break;
            case CITRIX_WI_STORE:
                store = new WebInterfaceStore(address, url, storeId);
                break;
            case DISCOVERY_STORE:
                store = new DiscoveryStore(address, url, storeId);
                break;
            case POLICY_DUMMY:
                store = new PolicyStore(address, url, storeId);
                break;
            case CITRIX_SERVER:
                store = new CitrixServerStore(address, url, storeId);
                break;
            default:
                return null;
        }
        store.setFriendlyName(decrypt(string(cursor, "FriendlyName")));
        store.setPrimary(flag(cursor, "IsPrimary"));
        store.setMandatory(flag(cursor, "IsMandatory"));
        store.setSecure(flag(cursor, "IsSecure"));
        store.setActive(flag(cursor, "IsActiveStore"));
        return store;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static boolean flag(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1;
    }

    private String encrypt(String value) throws Exception {
        return value == null || value.isEmpty() ? value : EncryptionHelper.encrypt(keyStore, value);
    }

    private String decrypt(String value) throws Exception {
        return value == null || value.isEmpty() ? value : EncryptionHelper.decrypt(keyStore, value);
    }
}
