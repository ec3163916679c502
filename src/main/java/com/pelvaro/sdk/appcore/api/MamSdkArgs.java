/*
 * Holds the arguments the SDK shares with its host (a server FQDN, an analytics client ID, a
 * device token, a user name, a gateway configuration and two keys named ld) and persists them as
 * JSON in secure storage. save hands the object to SecureStorageAPI, which calls toJSONObject.
 * load reads the same key back through CREATOR, which turns the stored bytes into a string and
 * passes it to the parsing constructor. Both the parsing constructor and the no-argument
 * constructor end in applyDefaults, so their string fields are never null. equals and hashCode
 * compare the gateway configuration only by its URL, auth type and display name.
 */
package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.Objects;

import lombok.Builder;

import org.json.JSONException;
import org.json.JSONObject;

public class MamSdkArgs implements ExtJsonObject.IObjectWriter {
    /********************************************************************************
     * SecureStorage data
     *******************************************************************************/
    public static final String KEY_MAM_SDK_ARGS = "MamSdkArgs";


    /********************************************************************************
     * Tags and creator for ExtJsonObject
     *******************************************************************************/
    private static final String CEM_SERVER_FQDN = "cemServerFQDN";
    private static final String ANALYTICS_CLIENT_ID = "analyticsClientID";
    private static final String DEVICE_TOKEN = "deviceToken";
    private static final String USERNAME = "userName";
    private static final String GATEWAY_CONFIGURATION = "gatewayConfiguration";
    private static final String LD_USER_KEY = "ldUserKey";
    private static final String LD_STORE_ID = "ldStoreId";
    /**
     * Hands storage bytes to fromBytes, and from there to the parsing constructor.
     */
    public static final ExtJsonObject.IObjectCreator<MamSdkArgs> CREATOR = MamSdkArgs::fromBytes;

    public String cemServerFQDN;

    public String analyticsClientID;

    public String deviceToken;

    public String userName;

    /**
     * Stays null when no gateway is set; isCEMConfigEmpty and toJSONObject both depend on that
     * null.
     */
    public GatewayConfiguration gatewayConfiguration;

    public String ldUserKey;

    public String ldStoreId;

    /**
     * Decodes the bytes with the platform default charset, then parses the result as JSON.
     */
    private static MamSdkArgs fromBytes(byte[] data) throws JSONException, IOException {
        return new MamSdkArgs(new String(data));
    }


    /**
     * Gives an object whose six strings are all empty and whose gateway configuration is null.
     */
    public MamSdkArgs() {
        applyDefaults();
    }

    /**
     * Unlike the other constructors, this one skips applyDefaults, so a null argument stays null.
     * Because equals uses Objects.equals, a built object with a null userName is not equal to a
     * loaded one whose userName is an empty string.
     */
    @Builder
    public MamSdkArgs(
            GatewayConfiguration gatewayConfiguration,
            String cemServerFQDN,
            String analyticsClientID,
            String deviceToken,
            String userName,
            String ldUserKey,
            String ldStoreId) {
        this.gatewayConfiguration = gatewayConfiguration;
        this.cemServerFQDN = cemServerFQDN;
        this.analyticsClientID = analyticsClientID;
        this.deviceToken = deviceToken;
        this.userName = userName;
        this.ldUserKey = ldUserKey;
        this.ldStoreId = ldStoreId;
    }

    public MamSdkArgs(final String data) throws JSONException {
        ExtJsonObject jsonObject = new ExtJsonObject(data);
        cemServerFQDN = jsonObject.optString(CEM_SERVER_FQDN);
        analyticsClientID = jsonObject.optString(ANALYTICS_CLIENT_ID);
        deviceToken = jsonObject.optString(DEVICE_TOKEN);
        userName = jsonObject.optString(USERNAME);
        // The gateway configuration is rebuilt from a bundle only when optBundle returns one;
        // otherwise the field keeps its null default.
        final Bundle bundle = jsonObject.optBundle(GATEWAY_CONFIGURATION);
        if (null != bundle) {
            gatewayConfiguration = new GatewayConfiguration(bundle);
        }
        ldUserKey = jsonObject.optString(LD_USER_KEY);
        ldStoreId = jsonObject.optString(LD_STORE_ID);
        // Runs last so that any string optString left null becomes an empty string.
        applyDefaults();
    }

    /**
     * Replaces each null string field with an empty string. It leaves gatewayConfiguration alone,
     * because that field uses null to mean that no gateway is set.
     */
    private void applyDefaults() {
        if (null == cemServerFQDN) {
            cemServerFQDN = "";
        }
        if (null == analyticsClientID) {
            analyticsClientID = "";
        }
        if (null == deviceToken) {
            deviceToken = "";
        }
        if (null == userName) {
            userName = "";
        }
        if (null == ldUserKey) {
            ldUserKey = "";
        }
        if (null == ldStoreId) {
            ldStoreId = "";
        }
    }

    /**
     * Load all secure data from secure storage
     *
     */
    public static MamSdkArgs load(Context context) {
        // Passes CREATOR and the same 2 that save passes, so the stored JSON goes back through the
        // parsing constructor.
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY_MAM_SDK_ARGS, 2);
    }

    /**
     * Gateway configurations are compared by gateway url, auth type and display name only.
     */
    @Override
    public boolean equals(Object other) {
        // The instanceof test also rejects null, so a subclass instance can still compare equal.
        if ((null == other) || !(other instanceof MamSdkArgs)) return false;
        MamSdkArgs otherMamSdkArgs = (MamSdkArgs) other;
        // The gateway parts match when both are null, or when both are set and agree on URL, auth
        // type and display name; any other gateway fields are ignored.
        return (((null == gatewayConfiguration) && (null == otherMamSdkArgs.gatewayConfiguration))
                || ((null != gatewayConfiguration)
                && (null != otherMamSdkArgs.gatewayConfiguration)
                && Objects.equals(gatewayConfiguration.getGatewayUrl(),
                otherMamSdkArgs.gatewayConfiguration.getGatewayUrl())
                && Objects.equals(gatewayConfiguration.getAuthType(),
                otherMamSdkArgs.gatewayConfiguration.getAuthType())
                && Objects.equals(gatewayConfiguration.getDisplayName(),
                otherMamSdkArgs.gatewayConfiguration.getDisplayName())))
                && Objects.equals(cemServerFQDN, otherMamSdkArgs.cemServerFQDN)
                && Objects.equals(analyticsClientID, otherMamSdkArgs.analyticsClientID)
                && Objects.equals(deviceToken, otherMamSdkArgs.deviceToken)
                && Objects.equals(userName, otherMamSdkArgs.userName)
                && Objects.equals(ldUserKey, otherMamSdkArgs.ldUserKey)
                && Objects.equals(ldStoreId, otherMamSdkArgs.ldStoreId);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three gatewayConfiguration getters that equals compares.
        return Objects.hash(
                gatewayConfiguration == null ? null : gatewayConfiguration.getGatewayUrl(),
                gatewayConfiguration == null ? null : gatewayConfiguration.getAuthType(),
                gatewayConfiguration == null ? null : gatewayConfiguration.getDisplayName(),
                cemServerFQDN, analyticsClientID, deviceToken, userName, ldUserKey, ldStoreId);
    }

    /**
     * Returns whether neither a CEM server FQDN nor a gateway configuration is set.
     *
     * @return True if the CEM server FQDN is empty and there is no gateway configuration. False otherwise.
     */
    public boolean isCEMConfigEmpty() {
        // TextUtils.isEmpty treats null and an empty string alike, so this also works on built
        // objects whose strings were never defaulted.
        return TextUtils.isEmpty(cemServerFQDN) && gatewayConfiguration == null;
    }


    /**
     * Save current values to secure storage.
     *
     */
    public boolean save(Context context) {
        // The result of putJsonObject is returned unchanged; a failure is logged but not thrown.
        boolean success =
                SecureStorageAPI.getInstance()
                        .putJsonObject(
                                context,
                                KEY_MAM_SDK_ARGS,
                                this,
                                2);
        if (!success) {
            Log.w("MamSdkArgs", "Failed to save to SecureStorage");
        }
        return success;
    }


    /********************************************************************************
     * IObjectWriter / IObjectCreator
     *******************************************************************************/

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final ExtJsonObject jsonObject = new ExtJsonObject();
        jsonObject.put(CEM_SERVER_FQDN, cemServerFQDN);
        jsonObject.put(ANALYTICS_CLIENT_ID, analyticsClientID);
        jsonObject.put(DEVICE_TOKEN, deviceToken);
        jsonObject.put(USERNAME, userName);
        // With no gateway, its key is left out entirely, so the parsing constructor finds no
        // bundle and keeps the field null.
        if (gatewayConfiguration != null) {
            Bundle bundle = new Bundle();
            // The configuration is wrapped as a parcelable in a fresh Bundle under the same key,
            // and that bundle is stored under this key in the JSON.
            bundle.putParcelable(GATEWAY_CONFIGURATION, gatewayConfiguration);
            jsonObject.putBundle(GATEWAY_CONFIGURATION, bundle);
        }
        jsonObject.put(LD_USER_KEY, ldUserKey);
        jsonObject.put(LD_STORE_ID, ldStoreId);
        return jsonObject;
    }
}
