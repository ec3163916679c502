/*
 * Stores per-store event hub data (endpoint, token, expiry, customer id and an auth value) in one
 * SQLite table, with rows matched to a store id ignoring case. Writes go through encryptField and
 * reads through decryptField. Both consult the static encryptedFields map, so every column except
 * StoreId passes through EncryptionHelper with the given Encryption. rewriteEventHubData reuses
 * these helpers by emptying the map while it reads, so stored text comes back untouched, then
 * restoring the map before writing each row back encrypted. getEventHubData has a second path for
 * some store ids that skips decryption and decodes the token instead.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.repository.keystore.EncryptionHelper;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import codec.XorHexDecoder;

public class EventHubDataTable extends StoreTableBase
{

    /**
     * Static, so it is shared by every instance of this table; a column name missing from it
     * counts as not encrypted.
     */
    private static final Map<String, Boolean> encryptedFields;

    // Marks for every column whether its value is stored encrypted
    static
    {
        encryptedFields = new HashMap<String, Boolean>();
        encryptedFields.put("StoreId", false);
        encryptedFields.put("EndPoint", true);
        encryptedFields.put("Token", true);
        encryptedFields.put("Expiry", true);
        encryptedFields.put("customerId", true);
        encryptedFields.put("DsAuth", true);
    }

    /**
     * The key source used for every encrypt and decrypt call made by this table.
     */
    private Encryption keyStore;

    public EventHubDataTable(SQLiteOpenHelper openHelper, Encryption keyStore)
    {
        super(openHelper, "EventHubData");
        this.keyStore = keyStore;
    }

    /**
     * Updates the event hub data of a store, or inserts it if the store has no row yet.
     *
     * @return true if the operation was successfull, false otherwise
     */
    private boolean upsertEventHubData(SQLiteDatabase database, String storeId, String endPoint, String token, String expiry, String customerId, String dsAuth)
    {
        // A null or empty id is rejected before a transaction is opened, so this path needs no
        // endTransaction.
        if ((storeId == null) || (storeId.isEmpty()))
            return false;
        database.beginTransaction();
        if (dsAuth == null)
        {
            // A missing auth value is stored as an empty string, which encryptField leaves
            // unchanged, so the column holds "" rather than NULL.
            dsAuth = "";
        }

        try
        {
            ContentValues values = new ContentValues();
            values.put("StoreId", storeId);
            values.put("EndPoint", encryptField("EndPoint", endPoint));
            values.put("Token", encryptField("Token", token));
            values.put("Expiry", encryptField("Expiry", expiry));
            values.put("customerId", encryptField("customerId", customerId));
            values.put("DsAuth", encryptField("DsAuth", dsAuth));

            // The match ignores case, so writing for "abc" overwrites a row stored as "ABC". Any
            // affected-row count other than exactly 1, including 0 for a new store, falls through
            // to an insert.
            if (database.update("EventHubData", values, "UPPER(StoreId)=?", new String[] { storeId.toUpperCase() }) == 1)
            {
                database.setTransactionSuccessful();
            }
            else
            {
                // insertOrThrow raises on failure and the catch turns that into false. Because the
                // transaction was never marked successful, endTransaction rolls back any update
                // made before.
                database.insertOrThrow("EventHubData", null, values);
                database.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            AppLog.error("CasTicketTable", "addEventHubData Exception: " + AppLog.getStackTrace(e));
            // The finally block still ends the transaction before this return takes effect.
            return false;
        }
        finally
        {
            database.endTransaction();
        }
        AppLog.info("CasTicketTable", "addEventHubData Succeeded");
        return true;
    }

    private String decryptField(String fieldName, String pValue) throws Exception
    {
        if (isEncryptedField(fieldName))
        {
            // Null and empty values pass through unchanged, so an empty stored value reads back as
            // empty without calling EncryptionHelper.
            if (pValue == null || pValue.isEmpty())
            {
                return pValue;
            }
            return EncryptionHelper.decrypt(keyStore, pValue);
        }
        return pValue;
    }

    private String encryptField(String fieldName, String pValue) throws Exception
    {
        if (isEncryptedField(fieldName))
        {
            // Null and empty values are stored as they are, not encrypted.
            if (pValue == null || pValue.isEmpty())
            {
                return pValue;
            }
            // Any exception from EncryptionHelper propagates; in upsertEventHubData it ends in the
            // catch, which returns false with the transaction rolled back.
            return EncryptionHelper.encrypt(keyStore, pValue);
        }
        return pValue;
    }

    /**
     * deletes all event hub data in a transaction.
     */
    private void clearEventHubData(SQLiteDatabase database)
    {
        AppLog.info("CasTicketTable", "removeAllEventHubData Started");
        database.beginTransaction();
        try
        {
            // A null where clause deletes every row of the table.
            database.delete("EventHubData", null, null);
            database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // A failure is only logged; the transaction is not marked successful, so the delete is
            // rolled back and the rows remain.
            AppLog.error("CasTicketTable", "RemoveEventHubData Exception: " + AppLog.getStackTrace(e));
        }
        finally
        {
            database.endTransaction();
        }
    }

    private boolean isEncryptedField(String fieldName)
    {
        // An unknown column gives null from the map and counts as plain text; the null check also
        // keeps the second lookup from unboxing a null Boolean.
        return (encryptedFields.get(fieldName) != null) && (encryptedFields.get(fieldName));
    }

    public boolean addEventHubData(String storeId, String endPoint, String token, String expiry, String customerId, String dsAuth)
    {
        // Fetches the writable database on each call; the transaction is opened and ended inside
        // the upsert.
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        return upsertEventHubData(database, storeId, endPoint, token, expiry, customerId, dsAuth);
    }

    /**
     * reads all data without decrypting it, removes it and writes it all back encrypted
     */
    public void rewriteEventHubData(SQLiteDatabase database)
    {
        // The copy is the only way to restore the shared map after it is emptied on the next line.
        Map<String, Boolean> encryptedFieldsCopy = new HashMap<String, Boolean>(encryptedFields);
        // With the map empty, decryptField returns every value unchanged, so the read below gives
        // each column exactly as stored.
        encryptedFields.clear();
        // Rows are read before the table is cleared; if not every row could be read (a read fails,
        // or a null column makes the Hashtable refuse the row), the table is left as it is.
        List<Hashtable> allEventHubDataList = getAllEventHubData(database);
        if (allEventHubDataList.size() != DatabaseUtils.queryNumEntries(database, "EventHubData"))
        {
            encryptedFields.putAll(encryptedFieldsCopy);
            return;
        }
        clearEventHubData(database);
        // The map is restored after the table is cleared and before the writes, so each upsert
        // encrypts every field except StoreId.
        encryptedFields.putAll(encryptedFieldsCopy);

        // Rows are read back under the Hashtable keys set by getAllEventHubData, such as
        // EventHubUrl and EventHubToken, not under the column names. A failed upsert for one row
        // only returns false, and the loop goes on with the next row.
        for (Hashtable row : allEventHubDataList)
        {
            upsertEventHubData(database,
                    row.get("StoreId").toString(),
                    row.get("EventHubUrl").toString(),
                    row.get("EventHubToken").toString(),
                    row.get("expiry").toString(),
                    row.get("EventHubCustomerId").toString(),
                    row.get("dsAuth").toString());
        }
    }

    public List<Hashtable> getAllEventHubData(SQLiteDatabase database)
    {
        List<Hashtable> eventHubDataList = new ArrayList<Hashtable>();
        String query = String.format("SELECT * FROM %s", new Object[] { "EventHubData" });
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            if (cursor.moveToFirst())
            {
                int endPointIndex = cursor.getColumnIndex("EndPoint");
                // If any expected column is missing from the table, an empty list is returned; the
                // finally block still closes the cursor.
                if (endPointIndex == -1)
                {
                    return eventHubDataList;
                }
                int tokenIndex = cursor.getColumnIndex("Token");
                if (tokenIndex == -1)
                {
                    return eventHubDataList;
                }
                int expiryIndex = cursor.getColumnIndex("Expiry");
                if (expiryIndex == -1)
                {
                    return eventHubDataList;
                }
                int customerIdIndex = cursor.getColumnIndex("customerId");
                if (customerIdIndex == -1)
                {
                    return eventHubDataList;
                }
                int dsAuthIndex = cursor.getColumnIndex("DsAuth");
                if (dsAuthIndex == -1)
                {
                    return eventHubDataList;
                }
                int storeIdIndex = cursor.getColumnIndex("StoreId");
                if (storeIdIndex == -1)
                {
                    return eventHubDataList;
                }
                do
                {
                    // StoreId is marked as unencrypted, so decryptField returns it as stored.
                    String storeId = decryptField("StoreId", cursor.getString(storeIdIndex));
                    String endPoint = decryptField("EndPoint", cursor.getString(endPointIndex));
                    String token = decryptField("Token", cursor.getString(tokenIndex));
                    String expiry = decryptField("Expiry", cursor.getString(expiryIndex));
                    String customerId = decryptField("customerId", cursor.getString(customerIdIndex));
                    String dsAuth = decryptField("DsAuth", cursor.getString(dsAuthIndex));

                    // Hashtable rejects null values, so a row with a NULL column throws at put,
                    // which ends the loop with only the rows read so far.
                    Hashtable eventHubData = new Hashtable();
                    eventHubData.put("StoreId", storeId);
                    eventHubData.put("EventHubCustomerId", customerId);
                    eventHubData.put("EventHubToken", token);
                    eventHubData.put("EventHubUrl", endPoint);
                    eventHubData.put("expiry", expiry);
                    eventHubData.put("dsAuth", dsAuth);
                    eventHubDataList.add(eventHubData);
                }
                while (cursor.moveToNext());
            }
        }
        catch (GeneralSecurityException e)
        {
            // Any failure is logged and the partly filled list returned; rewriteEventHubData
            // detects this by comparing the list size with the table's row count.
            AppLog.error("CasTicketTable", "getEventHubData Security Exception: " + AppLog.getStackTrace(e));
        }
        catch (Exception e)
        {
            AppLog.error("CasTicketTable", "getEventHubData Exception: " + AppLog.getStackTrace(e));
        }
        finally
        {
            if ((cursor != null) && (!cursor.isClosed()))
                cursor.close();
        }
        return eventHubDataList;
    }

    public Hashtable getEventHubData(String storeId)
    {
        Hashtable eventHubData = new Hashtable();
        if ((storeId == null) || (storeId.isEmpty()))
            return eventHubData;
        // The store id is bound as a parameter and compared ignoring case, like the match used
        // when writing and deleting.
        String query = String.format("SELECT * FROM %s", new Object[] { "EventHubData WHERE UPPER(StoreId)= ?" });
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        // Only the first matching row is read; if several rows match ignoring case, the rest are
        // ignored.
        Cursor cursor = database.rawQuery(query, new String[] { storeId.toUpperCase() });
        String customerId;
        String token;
        String endPoint;
        String expiry;
        String dsAuth;
        // For store ids this check accepts, the columns are used as stored without decryption, and
        // the token alone is then passed through XorHexDecoder.
        boolean isIcaSridParam = AndroidUtil.isIcaSridParam(storeId);
        XorHexDecoder decoder = new XorHexDecoder();
        try
        {
            if (cursor.moveToFirst())
            {
                int endPointIndex = cursor.getColumnIndex("EndPoint");
                if (endPointIndex == -1)
                {
                    return eventHubData;
                }
                int tokenIndex = cursor.getColumnIndex("Token");
                if (tokenIndex == -1)
                {
                    return eventHubData;
                }
                int expiryIndex = cursor.getColumnIndex("Expiry");
                if (expiryIndex == -1)
                {
                    return eventHubData;
                }
                int customerIdIndex = cursor.getColumnIndex("customerId");
                if (customerIdIndex == -1)
                {
                    return eventHubData;
                }
                int dsAuthIndex = cursor.getColumnIndex("DsAuth");
                if (dsAuthIndex == -1)
                {
                    return eventHubData;
                }
                if (isIcaSridParam) {
                    endPoint = cursor.getString(endPointIndex);
                    token = cursor.getString(tokenIndex);
                    expiry = cursor.getString(expiryIndex);
                    customerId = cursor.getString(customerIdIndex);
                    dsAuth = cursor.getString(dsAuthIndex);
                } else {
                    endPoint = decryptField("EndPoint", cursor.getString(endPointIndex));
                    token = decryptField("Token", cursor.getString(tokenIndex));
                    expiry = decryptField("Expiry", cursor.getString(expiryIndex));
                    customerId = decryptField("customerId", cursor.getString(customerIdIndex));
                    dsAuth = decryptField("DsAuth", cursor.getString(dsAuthIndex));
                }
                if (isIcaSridParam) {
                    token = decoder.decode(token);
                }

                // The map has no StoreId key, unlike the rows from getAllEventHubData. A null
                // value makes Hashtable throw here, leaving the map with only the keys already
                // put.
                eventHubData.put("EventHubCustomerId", customerId);
                eventHubData.put("EventHubToken", token);
                eventHubData.put("EventHubUrl", endPoint);
                eventHubData.put("expiry", expiry);
                eventHubData.put("dsAuth", dsAuth);
            }
        }
        catch (GeneralSecurityException e)
        {
            // When there is no matching row or any step fails, the caller gets an empty or partly
            // filled Hashtable rather than an exception.
            AppLog.error("CasTicketTable", "getEventHubData Security Exception: " + AppLog.getStackTrace(e));
        }
        catch (Exception e)
        {
            AppLog.error("CasTicketTable", "getEventHubData Exception: " + AppLog.getStackTrace(e));
        }
        finally
        {
            if ((cursor != null) && (!cursor.isClosed()))
                cursor.close();
        }
        return eventHubData;
    }

    /**
     * Deletes the EventHub data related to the specified store.
     *
     * @param storeName
     *            Id of the store to remove.
     * @return number of rows deleted
     */
    public int deleteEventHubData(String storeName)
    {
        // An empty or null name reports 0 deleted rows, as nothing is deleted.
        int deletedRows = 0;
        // The name is upper-cased to match the UPPER(StoreId) comparison, so the delete ignores
        // case in the same way as the upsert.
        if ((storeName != null) && (!storeName.isEmpty()))
            deletedRows = deleteRows("UPPER(StoreId)=?", new String[] { storeName.toUpperCase() });
        else
            AppLog.info("CasTicketTable", "deleteTableRow Unable to remove the store, can't find it.");
        return deletedRows;
    }
}
