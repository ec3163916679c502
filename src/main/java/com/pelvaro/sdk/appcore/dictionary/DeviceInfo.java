package com.pelvaro.sdk.appcore.dictionary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * What the agent app (Secure Hub) knows of this device and app, read through its MDX provider.
 * Each cursor query is named by its path; a path the agent does not answer gives an empty cursor.
 */
public final class DeviceInfo {
    private static final Logger logger = Logger.getLogger("DeviceInfo");
    /** Enrollment status the agent reports for an enrolled device. */
    public static final int ENROLLED = 1;

    private DeviceInfo() {
    }

    /** The agent's client when the agent is installed and the device is enrolled with it, else null. */
    public static IMamClient discoverMamClient(Context context) {
        if (!AppUtils.isSHInstalled(context)) {
            logger.debug1("discoverMamClient: agent app not installed");
            return null;
        }
        int status = getEnrollmentStatus(context);
        logger.debug1("discoverMamClient: enrollment status = " + status);
        return status == ENROLLED ? loadMamClient(context) : null;
    }

    public static IMamClient loadMamClient(Context context) {
        return SecureHubMamClient.getInstance(context);
    }

    /** The agent's enrollment status; 0 when the agent is absent or does not answer. */
    public static int getEnrollmentStatus(Context context) {
        if (!AppUtils.isSHInstalled(context)) {
            return 0;
        }
        Cursor c = query(context, "enrollmentStatus", null);
        try {
            int column = c.getColumnIndex("enrollmentStatus");
            return (column >= 0 && c.moveToFirst()) ? c.getInt(column) : 0;
        } finally {
            c.close();
        }
    }

    /** The agent's management type (for example "MDM_TYPE"); null when it gives none. */
    public static String getManagementType() {
        Context context = MamSdk.getAppContext();
        if (context == null) {
            return null;
        }
        return readString(query(context, "managementType", null), "managementType");
    }

    public static boolean isMdmOnly() {
        return SecureHubProvider.isMdmType();
    }

    public static boolean clearCertCache(Context context, boolean keepKeyStore, boolean keepPolicies) {
        Map<String, String> params = new HashMap<>();
        params.put("keepKeyStore", Boolean.toString(keepKeyStore));
        params.put("keepPolicies", Boolean.toString(keepPolicies));
        return Boolean.parseBoolean(readString(query(context, "clearCertCache", params), "result"));
    }

    public static boolean createLogonNotification(Context context) {
        return Boolean.parseBoolean(readString(query(context, "createLogonNotification", null), "result"));
    }

    public static Cursor getAccountInfo(Context context) {
        return query(context, "accountInfo", null);
    }

    public static Cursor getDataSAMLTokenXML(Context context, String samlUrl) {
        Map<String, String> params = new HashMap<>();
        if (samlUrl != null) {
            params.put("samlUrl", samlUrl);
        }
        return query(context, "dataSAMLToken", params);
    }

    public static Cursor getMDMPoliciesXML(Context context) {
        return query(context, "mdmPoliciesXML", null);
    }

    public static Cursor getPinnedPublicKeys(Context context, String hostname) {
        Map<String, String> params = new HashMap<>();
        if (hostname != null) {
            params.put("host", hostname);
        }
        return query(context, "pinnedPublicKeys", params);
    }

    public static Cursor getVaultStatus(Context context) {
        return query(context, "vaultStatus", null);
    }

    public static Cursor isCertPinningRequired(Context context) {
        return query(context, "certPinningRequired", null);
    }

    /** True when the agent holds the app (or, with gateway set, the gateway) certificate. */
    public static boolean isAppCertAvailable(Context context, boolean gateway) {
        Bundle cert = SecureHubProvider.getAppCert(context, gateway);
        return cert != null && !cert.isEmpty();
    }

    public static Bundle getShareFileConnectorBackground(Context context) {
        return SecureHubProvider.readBundleColumn(query(context, "shareFileConnector", null), 0);
    }

    /** Asks the agent's auth screen for the file-sharing connector; false when it can't be started. */
    public static boolean getShareFileConnectorForeground(Activity activity, int requestCode) {
        Intent intent = new Intent().setClassName(AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName())
                .putExtra("GetShareFileConnector", true).putExtra("RequestCode", requestCode);
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            logger.error("getShareFileConnectorForeground: agent auth screen not found", e);
            return false;
        }
    }

    /** Hands an auth request of the app on to the agent's auth screen. */
    public static void handleSecureHubAuth(Activity activity, Intent intent) {
        SecureHubProvider.launchAuthActivity(activity, intent);
    }

    private static Cursor query(Context context, String path, Map<String, String> params) {
        return SecureHubProvider.query(context, path, params, context.getPackageName());
    }

    private static String readString(Cursor cursor, String column) {
        try {
            return cursor.moveToFirst() ? SecureHubProvider.getStringColumn(cursor, column) : null;
        } finally {
            cursor.close();
        }
    }
}
