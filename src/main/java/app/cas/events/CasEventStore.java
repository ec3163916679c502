/*
 * Writes analytics data through two content providers. insertCasEvent adds one event row per call,
 * and addEventHubInfo keeps one event-hub row per store id by updating the row when it exists and
 * inserting it otherwise. Failures are logged and are not passed on to callers.
 */
package app.cas.events;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.common.uihdx.constants.Constants;

import app.logging2.Logger2;

/**
 * Stores CAS events and event hub details through the analytics
 * content providers.
 */

public final class CasEventStore {

    /**
     * The resolver calls on these URIs succeed only when a matching provider is registered on the
     * device.
     */
    private static Uri casEventUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
    private static Uri eventHubUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.EventHubProvider/EventHubData");

    /**
     * Maps the arguments onto the StoreId, EventType, TimeStamp and Payload columns, converting
     * the enum with Constants.toEventName. A null URI from insert means the provider did not add
     * the row, and every value is logged so the lost event can be identified.
     */
    static void insertCasEvent(String srid, ContentResolver contentResolver,
                               String timeStamp, Constants.CasEvents enumEvent,
                               String payload) {
        ContentValues values = new ContentValues();
        values.put ("StoreId", srid);
        values.put ("EventType", Constants.toEventName(enumEvent));
        values.put ("TimeStamp", timeStamp);
        values.put ("Payload", payload);
        try {
            Uri uri = contentResolver.insert(casEventUri, values);
            if (uri == null) {
                Logger2.error("CasContentResolverHDX",
                        "Insertion failed, Values to be inserted : SRID Id " + srid + ", EventType : "
                                + Constants.toEventName(enumEvent) + ", TimeStamp : " + timeStamp + ", Payload : " + payload);
            }
        } catch (Exception e) {
            Logger2.error("CasContentResolverHDX", e.toString());
        }

    }

    /**
     * A null dsAuth is stored as an empty string. Every other value is stored as given, and the
     * same values are used whether the row is updated or inserted.
     */
    public static void addEventHubInfo(String srid, String endpoint, String token, String expiry, String customerId, String dsAuth, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        dsAuth = (dsAuth == null) ? "" :dsAuth;
        ContentValues values = new ContentValues();
        values.put("StoreId", srid);
        values.put("EndPoint", endpoint);
        values.put("Token", token);
        values.put("Expiry", expiry);
        values.put("customerId", customerId);
        values.put("DsAuth", dsAuth);

        Cursor cursor = null;
        try {
            // The existing row is looked up under the given store id
            cursor = contentResolver.query(eventHubUri, null,
                    "StoreId = ?", new String[]{srid}, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int update = contentResolver.update(eventHubUri, values, "StoreId = ?", new String[]{srid});
                // Only an update count of exactly one is logged. Any other count passes silently.
                if (update == 1) {
                    Logger2.debug("CasContentResolverHDX", "update of addEventHubInfo successful");
                }
            } else {
                Uri uri = contentResolver.insert(eventHubUri, values);
                if (uri == null) {
                    Logger2.error("CasContentResolverHDX", "Insertion failed , Values to be inserted are : "
                            + "SRID " + srid + " Endpoint " + endpoint);
                }
            }
        } catch (Exception e) {
            Logger2.error("CasContentResolverHDX", e.toString());
        } finally {
            // The cursor is closed on every path, including an empty cursor or an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
