/*
 * Static helpers that read, write and delete named values and register or remove change
 * notifications through a secure storage content provider, all by way of the ContentResolver. Flag
 * bit 1 adds a "do-not-persist" selection argument, and flag bit 2 targets the shared provider
 * authority instead of this app's own. When a shared call fails and AppUtils.isThisAppCWA is
 * false, each write, delete and read retries once against the local provider with bit 2 cleared.
 * The class also turns resource lists into and out of a JSON form under the key "resourceList".
 */
package com.pelvaro.sdk.securestorage.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;

public class SecureStorageClient {

    private static final Logger logger = Logger.getLogger("SecureStorage");
    /**
     * One array is handed to every call that sets flag bit 1; the provider receives it as its
     * selection arguments.
     */
    private static String[] doNotPersistArgs = {"do-not-persist"};

    /**
     * The value name goes both into the "name" column and into the selection string on the "nn"
     * path. Returns the provider's row count, or -1 if the first attempt threw and no fallback
     * ran.
     */
    public static int addNotification(Context ctxt, String name, int flags) {

        String[] whereArgs = getSelectionArgs(flags);
        ContentResolver resolver = ctxt.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("name", name);

        Uri uri;

        // Starting at -1 makes a thrown IllegalArgumentException fall into the count <= 0 branch
        // below.
        int count = -1;
        try {
            uri = buildUri(ctxt, "nn", flags);
            count = resolver.update(uri, values, name, whereArgs);
        } catch (IllegalArgumentException c) {
            // Only local calls are logged here; a shared-provider failure goes on to the fallback
            // check instead.
            if ((flags & 2) == 0)
                logIllegalArgument("add notification", name, c);
        }

        if (count <= 0) {
            // With flags 3 the first call hits the shared provider with "do-not-persist"; if it
            // returns 0, the retry uses flags 1, so bit 1 still applies. The retry sits outside
            // the try, so an IllegalArgumentException from it reaches the caller.
            if (!AppUtils.isThisAppCWA(ctxt) && ((flags & 2) != 0)) {
                logSharedFallback("update", name);
                uri = buildUri(ctxt, "nn", flags & ~2);
                count = resolver.update(uri, values, name, whereArgs);
            }
            if (count <= 0) {
                logger.warning("Failed to addNotification for " + name);
            }
        }
        logger.exit("addNotification", name, count);
        return count;
    }

    /**
     * The data is stored under a column named after the value, and the name is also passed as the
     * selection string. A non-positive result means nothing was written on either provider.
     */
    public static int updateValue(Context ctxt, String name, byte[] data, int flags) {

        String[] whereArgs = getSelectionArgs(flags);
        ContentResolver resolver = ctxt.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(name, data);


        Uri uri;
        int count = -1;
        try {
            uri = buildUri(ctxt, "nv", flags);
            count = resolver.update(uri, values, name, whereArgs);
        } catch (IllegalArgumentException c) {
            if ((flags & 2) == 0)
                logIllegalArgument("update", name, c);
        }

        if (count <= 0) {
            if (!AppUtils.isThisAppCWA(ctxt) && ((flags & 2) != 0)) {
                logSharedFallback("update", name);
                uri = buildUri(ctxt, "nv", flags & ~2);
                count = resolver.update(uri, values, name, whereArgs);
            }
            if (count <= 0) {
                logger.warning("Failed to update " + name);
            }
        }
        logger.exit("update", name, count);
        return count;
    }

    /**
     * Queries the "sl" path with a fixed selection and no fallback. Returns null if building the
     * URI or the query throws IllegalArgumentException; otherwise the caller owns the cursor and
     * must close it.
     */
    public static Cursor getSecureStorageLog(Context ctxt, int flags) {

        ContentResolver resolver = ctxt.getContentResolver();
        Cursor cur = null;

        try {
            Uri uri = buildUri(ctxt, "sl", flags);
            cur = resolver.query(uri, null, "__SecureStorageLog__", null, null);
        } catch (IllegalArgumentException c) {
            logIllegalArgument("query", "log", c);
        }

        logger.exit("getSecureStorageLog");
        return cur;
    }

    /**
     * Any exception while building the JSON yields null rather than a string.
     */
    public static String resourcesToJson(List<Resource> list) {

        try {
            ExtJsonObject json = new ExtJsonObject();
            json.putListOfResources("resourceList", list);
            return json.toString();
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * If parsing throws, for example on malformed JSON, a new empty list is returned instead of
     * propagating the error.
     */
    public static ArrayList<Resource> resourcesFromJson(String json) {

        try {
            ExtJsonObject jitem = new ExtJsonObject(json);
            return jitem.optListOfResources("resourceList");
        } catch (Exception exc) {
            return new ArrayList<Resource>();
        }
    }

    private static void logSharedFallback(String method, String name) {
        logger.warning("Shared Storage " + method + " failed for " + name
                + ", trying locally");
    }

    private static void logIllegalArgument(String method, String name, Exception c) {
        logger.critical("IllegalArgumentException thrown from " + method + " for " + name, c);
    }

    /**
     * Reads only the first row and accepts it only when the cursor has exactly one column. It
     * returns null for an empty cursor or any other column count, and closes the cursor once the
     * row has been checked.
     */
    private static byte[] readBlob(String name, Cursor cursor) {
        byte[] data = null;

        if (cursor.moveToFirst()) {
            if (cursor.getColumnCount() == 1) {
                data = cursor.getBlob(0);
            } else {
                logger.warning("Query got non-empty cursor with wrong # of columns for '" + name + "'");
            }
        } else {
            logger.warning("Query got empty cursor for '" + name + "'");
        }
        cursor.close();
        return data;
    }

    /* Flag bit 1 marks values that are not persisted */
    private static String[] getSelectionArgs(int flags) {
        // When bit 1 is clear the provider gets null selection arguments.
        return (flags & 1) != 0 ? doNotPersistArgs : null;
    }

    /**
     * Same shape as updateValue on the "nv" path, but with no warning when the final count is
     * still non-positive.
     */
    public static int deleteValue(Context ctxt, String name, int flags) {

        String[] selectionArgs = getSelectionArgs(flags);
        ContentResolver resolver = ctxt.getContentResolver();
        Uri uri;

        int count = -1;
        try {
            uri = buildUri(ctxt, "nv", flags);
            count = resolver.delete(uri, name, selectionArgs);
        } catch (IllegalArgumentException c) {
            if ((flags & 2) == 0)
                logIllegalArgument("delete", name, c);
        }

        if (count <= 0) {
            if (!AppUtils.isThisAppCWA(ctxt) && ((flags & 2) != 0)) {
                logSharedFallback("delete", name);
                uri = buildUri(ctxt, "nv", flags & ~2);
                count = resolver.delete(uri, name, selectionArgs);
            }
        }
        logger.exit("delete", name, count);
        return count;
    }

    /* Flag bit 2 selects the shared secure storage provider instead of this app's own */
    private static synchronized Uri buildUri(Context ctxt, String type, int flags) {

        Uri.Builder uriBuilder = new Uri.Builder();
        String authority = ((flags & 2) != 0) ? AppUtils.getSharedSecureStorageProviderAuthority(ctxt) : AppUtils.getThisSecureStorageProviderAuthority(ctxt);
        uriBuilder.authority(authority);
        uriBuilder.scheme("content");
        uriBuilder.appendPath(type);
        return uriBuilder.build();
    }

    /**
     * Returns the single blob column of the first matching row, or null when nothing could be
     * read.
     */
    public static byte[] readValue(Context ctxt, String name, int flags) {

        String[] whereArgs = getSelectionArgs(flags);
        ContentResolver resolver = ctxt.getContentResolver();
        Uri uri;
        Cursor cur = null;
        byte[] data = null;

        try {
            uri = buildUri(ctxt, "nv", flags);
            cur = resolver.query(uri, null, name, whereArgs, null);
        } catch (IllegalArgumentException c) {
            if ((flags & 2) == 0)
                logIllegalArgument("query", name, c);
        }

        // Here the fallback is triggered only by a null cursor; an empty but non-null cursor from
        // the shared provider is read as is and yields null data.
        if (cur == null && !AppUtils.isThisAppCWA(ctxt) && ((flags & 2) != 0)) {
            logSharedFallback("query", name);
            uri = buildUri(ctxt, "nv", flags & ~2);
            cur = resolver.query(uri, null, name, whereArgs, null);
        }

        if (cur != null) {
            data = readBlob(name, cur);
        } else {
            logger.warning("Query got null cursor for '" + name + "'");
        }
        logger.exit("query", name, data);
        return data;
    }

    public static int removeNotification(Context ctxt, String name, int flags) {

        String[] whereArgs = getSelectionArgs(flags);
        ContentResolver resolver = ctxt.getContentResolver();
        Uri uri;

        int count = -1;

        try {
            uri = buildUri(ctxt, "nn", flags);
            count = resolver.delete(uri, name, whereArgs);
        } catch (IllegalArgumentException c) {
            if ((flags & 2) == 0)
                logIllegalArgument("remove notification", name, c);
        }
        // The fallback runs under the same three conditions as in the other methods, checked in a
        // different order.
        if (!AppUtils.isThisAppCWA(ctxt) && count <= 0 && ((flags & 2) != 0)) {
            logSharedFallback("remove notification", name);
            uri = buildUri(ctxt, "nn", flags & ~2);
            count = resolver.delete(uri, name, whereArgs);
        }
        logger.exit("removeNotification", name, count);
        return count;
    }

}
