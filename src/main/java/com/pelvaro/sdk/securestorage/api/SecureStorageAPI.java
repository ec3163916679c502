/*
 * Gives callers a process-wide instance that turns objects into JSON bytes, and back again, around
 * the SecureStorageClient read, update and delete calls. It also keeps, by name, the messengers
 * registered for change notices. Each write or delete reports success when the client call returns
 * a positive count.
 */
package com.pelvaro.sdk.securestorage.api;

import android.content.Context;
import android.os.Messenger;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.engine.SecureStorageClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Named JSON values in secure storage, read and written through SecureStorageClient. Flag bit 2
 * selects the storage shared between managed apps, with this app's own storage as the fallback.
 */
public class SecureStorageAPI {
    private static final Logger logger = Logger.getLogger("SecureStorageAPI");
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SecureStorageAPI instance;
    /**
     * Messengers keyed by notification name; registering a name again replaces the earlier
     * messenger.
     */
    private final Map<String, Messenger> messengers = new HashMap<>();

    public static synchronized SecureStorageAPI getInstance() {
        if (instance == null) {
            instance = new SecureStorageAPI();
        }
        return instance;
    }

    public boolean putJsonObject(Context context, String key, ExtJsonObject.IObjectWriter value, int flags) {
        // A null value deletes the key instead of writing it, with the same flags.
        if (value == null) {
            return deleteData(context, key, flags);
        }
        try {
            // The object is stored as the UTF-8 bytes of its JSON text; serialization or storage
            // errors are logged and return false.
            byte[] data = value.toJSONObject().toString().getBytes(StandardCharsets.UTF_8);
            return SecureStorageClient.updateValue(context, key, data, flags) > 0;
        } catch (Exception e) {
            logger.error("putJsonObject: cannot write " + key, e);
            return false;
        }
    }

    /** Returns the object made from the stored bytes, or null when absent or unreadable. */
    public <T> T getJsonObject(Context context, ExtJsonObject.IObjectCreator<T> creator, String key, int flags) {
        byte[] data = SecureStorageClient.readValue(context, key, flags);
        // A missing value and an empty stored value both read as null, so an empty value cannot be
        // told apart from none.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // The creator gets the raw stored bytes and does the JSON decoding itself; its
            // exceptions are logged and give null.
            return creator.create(data);
        } catch (Exception e) {
            logger.error("getJsonObject: cannot read " + key, e);
            return null;
        }
    }

    public boolean deleteData(Context context, String key, int flags) {
        return SecureStorageClient.deleteValue(context, key, flags) > 0;
    }

    public synchronized boolean registerSecureStorageMessenger(Context context, String name, Messenger messenger, int flags) {
        // The messenger is recorded before the storage call, so it stays in the map even when the
        // notification cannot be added.
        messengers.put(name, messenger);
        return SecureStorageClient.addNotification(context, name, flags) > 0;
    }

    public synchronized boolean unregisterSecureStorageMessenger(Context context, String name, Messenger messenger, int flags) {
        messengers.remove(name);
        return SecureStorageClient.removeNotification(context, name, flags) > 0;
    }
}
