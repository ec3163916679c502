/*
 * Stores one analytics event as a row through the app's content resolver, using the class-wide
 * event URI. insertEvent maps its four arguments to the StoreId, EventType, TimeStamp and Payload
 * columns, converting the event enum to its name.
 */
package analytics;

import android.content.ContentValues;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.common.uihdx.constants.Constants;

public class CasEventWriter {

    public void insertEvent(String storeId, String timestamp, Constants.CasEvents eventType, String payload) {
        final ContentValues values = new ContentValues();
        values.put("StoreId", storeId);
        values.put("EventType", Constants.toEventName(eventType));
        values.put("TimeStamp", timestamp);
        values.put("Payload", payload);

        try {
            Uri uri = CitrixApplication.getApplication().getContext().getContentResolver().insert(eventUri, values);
            // A null URI means the provider did not insert the row; all values are logged so the
            // lost event can be traced, and nothing is retried.
            if (uri == null) {
                String error = "Insertion failed, Values to be inserted : Store Id " + storeId + ", EventType : " + Constants.toEventName(eventType) + ", TimeStamp : " + timestamp + ", Payload : " + payload;
                AppLog.error(ContentResolverHelper, error);
            }
        } catch (Exception e) {
            // Exceptions are only logged, so callers never learn of a failed write.
            AppLog.error(ContentResolverHelper, e.toString());
        }
    }

    /**
     * Parsed once at class load and shared by every writer.
     */
    private static Uri eventUri = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
    private static final String ContentResolverHelper = "ContentResolverHelper";
}
