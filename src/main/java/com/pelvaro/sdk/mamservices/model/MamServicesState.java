/*
 * Holds MAM services state and persists it as JSON in secure storage under KEY_MAM_SERVICES_STATE.
 * The state covers server name, user agent, last device-check time, service URLs, the FIPS flag
 * and the device state. save writes toJSONObject output, and load reads the bytes back through
 * CREATOR, fromBytes and the JSON-string constructor.
 */
package com.pelvaro.sdk.mamservices.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents what's saved in secure storage to persist state.
 */
public class MamServicesState implements ExtJsonObject.IObjectWriter {
    private static final Logger logger = Logger.getLogger("MamServicesState");

    /**
     * Used by load to rebuild an instance from stored bytes through fromBytes.
     */
    public static final ExtJsonObject.IObjectCreator<MamServicesState> CREATOR = (data -> fromBytes(data));

    public static final String KEY_MAM_SERVICES_STATE = "MamServicesState";
    public String serverFQDN;
    public String userAgent;
    public long lastDeviceCheckTime;
    public URL discoveryUrl;
    public URL accountsUrl;
    public URL workspaceAccountsUrl;
    public URL serverInfoUrl;
    public boolean enableFipsMode;
    /**
     * Starts as UNKNOWN, so a fresh instance, or one whose parse failed before this field was
     * read, has a non-null state.
     */
    public MAMServices.DeviceState deviceState = MAMServices.DeviceState.UNKNOWN;

    public MamServicesState() {
    }

    /**
     * Reads each field from the key that toJSONObject writes. Parse errors are logged, not thrown.
     * Fields assigned before the failure keep their values, the rest keep their defaults, and
     * deviceState stays UNKNOWN.
     */
    public MamServicesState(String stateJson) {
        try {
            ExtJsonObject jsonObject = new ExtJsonObject(stateJson);

            serverFQDN = jsonObject.optString("serverFQDN");
            userAgent = jsonObject.optString("userAgent");
            lastDeviceCheckTime = jsonObject.optLong("lastDeviceCheckTime");
            discoveryUrl = jsonObject.optURL("discoveryUrl");
            accountsUrl = jsonObject.optURL("accountsUrl");
            workspaceAccountsUrl = jsonObject.optURL("workspaceAccountsUrl");
            serverInfoUrl = jsonObject.optURL("serverInfoUrl");
            // optBoolean falls back to false when the key is missing, so older JSON without it
            // still parses through to deviceState.
            enableFipsMode = jsonObject.optBoolean("enableFipsMode");
            // Converts the enum name, which toJSONObject writes via name(), back into a
            // DeviceState.
            deviceState = MAMServices.DeviceState.fromString(jsonObject.optString("deviceState"));
        } catch (JSONException | IOException ex) {
            logger.critical("Exception thrown parsing MamServicesState JSON", ex);
        }
    }

    /**
     * Decodes the bytes with the platform default charset and parses them through the JSON-string
     * constructor.
     */
    private static MamServicesState fromBytes(byte[] data) throws JSONException, IOException {
        return new MamServicesState(new String(data));
    }

    /**
     * Removes only the stored entry; this instance keeps its values.
     */
    public static boolean delete(Context context) {
        return SecureStorageAPI
                .getInstance()
                .deleteData(context, KEY_MAM_SERVICES_STATE, 2);
    }

    public static MamServicesState load(Context context) {
        return SecureStorageAPI
                .getInstance()
                .getJsonObject(context, CREATOR, KEY_MAM_SERVICES_STATE, 2);
    }

    /**
     * A failed write is logged and returned as false rather than thrown.
     */
    public boolean save(Context context) {
        boolean success = SecureStorageAPI
                .getInstance()
                .putJsonObject(context, KEY_MAM_SERVICES_STATE, this, 2);
        if (!success) {
            Log.w(KEY_MAM_SERVICES_STATE, "Failed to save MamServicesState to SecureStorage");
        }

        return success;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException, IOException {
        JSONObject jsonObject = new ExtJsonObject();

        jsonObject.put("serverFQDN", serverFQDN);
        jsonObject.put("userAgent", userAgent);
        jsonObject.put("lastDeviceCheckTime", lastDeviceCheckTime);
        jsonObject.put("discoveryUrl", discoveryUrl);
        jsonObject.put("accountsUrl", accountsUrl);
        jsonObject.put("workspaceAccountsUrl", workspaceAccountsUrl);
        jsonObject.put("serverInfoUrl", serverInfoUrl);
        jsonObject.put("enableFipsMode", enableFipsMode);
        // The public field can be set to null, so a null state is replaced with UNKNOWN before
        // name() is called, which would otherwise throw. The field itself is updated, so
        // serializing also changes this instance.
        if (deviceState == null) {
            deviceState = MAMServices.DeviceState.UNKNOWN;
        }

        jsonObject.put("deviceState", deviceState.name());

        return jsonObject;
    }
}
