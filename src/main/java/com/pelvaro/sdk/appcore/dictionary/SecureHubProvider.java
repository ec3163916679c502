/*
 * Wraps calls to a content provider whose authority comes from AppUtils. Each call builds a
 * "content" URI from a path and query parameters, then turns the returned cursor into a Bundle,
 * string, byte array or in-memory cursor. Most fetches go through fetchBundle and readBundle,
 * which read one column of the first row as Base64 text or raw bytes, unmarshall it into a Parcel
 * and read a Bundle. The generic query path copies results into a MatrixCursor, so the provider
 * cursor is closed at once and the caller owns the copy. The only shared state is a static logger;
 * launchAuthActivity also starts an activity in another package with a fixed set of extras.
 */
package com.pelvaro.sdk.appcore.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class SecureHubProvider
{
    /**
     * Shared by every static method here and assigned once in the static initializer below, before
     * any method can run.
     */
    private static Logger logger;
    static 
    {
        SecureHubProvider.logger = Logger.getLogger("SecureHubImpl");
    }
    
    /**
     * The package name goes to the provider as the selection argument, not as a URI parameter; the
     * caller must close the returned in-memory cursor.
     */
    public static Cursor queryDataSamlToken(final Context context, final String packageName) {
        return query(context, "dataSAMLToken", Collections.emptyMap(), packageName);
    }
    
    public static Cursor query(final Context context, final String path, final Map<String, String> params, final String packageName) {
        final Uri.Builder builder = new Uri.Builder().authority(AppUtils.getSHMDXProviderAuthority()).scheme("content").path(path);
        if (params != null) {
            // Parameters are appended in the map's iteration order.
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        final Cursor query = context.getContentResolver().query(builder.build(), null, packageName, null, null);
        // A null cursor becomes an empty cursor with zero columns, so moveToFirst on it returns
        // false.
        return (query != null) ? toMatrixCursor(query) : new MatrixCursor(new String[0]);
    }
    
    // Copies all rows into an in-memory cursor and closes the source cursor.
    protected static MatrixCursor toMatrixCursor(final Cursor cursor) {
        // The copy takes the source's column names, so lookups by getColumnIndex work the same on
        // it.
        final MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            final MatrixCursor.RowBuilder row = matrixCursor.newRow();
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                Serializable value = null;
                // Each cell's type is checked on its own, because one column can hold different
                // types in different rows.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_STRING: {
                        value = cursor.getString(i);
                        break;
                    }
                    case Cursor.FIELD_TYPE_BLOB: {
                        value = cursor.getBlob(i);
                        break;
                    }
                    case Cursor.FIELD_TYPE_INTEGER: {
                        // Integer columns are copied with getLong, so the full 64-bit range is
                        // kept in the copy.
                        value = cursor.getLong(i);
                        break;
                    }
                    case Cursor.FIELD_TYPE_FLOAT: {
                        // FLOAT cells are read with getFloat, so the copy holds a Float rather
                        // than a Double.
                        value = cursor.getFloat(i);
                        break;
                    }
                    // NULL and unknown types still add an entry, which keeps each row as wide as
                    // the column list.
                    case Cursor.FIELD_TYPE_NULL:
                    default: {
                        value = null;
                        break;
                    }
                }
                row.add(value);
            }
        }
        // The source is closed here, so callers must use only the returned copy.
        cursor.close();
        return matrixCursor;
    }
    
    /**
     * Runs the query with no projection or selection and hands the cursor to readBundle, which
     * closes it and returns null when there is no cursor or no row.
     */
    private static Bundle fetchBundle(final Context context, final Uri uri, final String name, final boolean isBase64) {
        return readBundle(uri, name, isBase64, context.getContentResolver().query(uri, null, null, null, null));
    }
    
    public static Bundle getTranslatedUrl(final Context context, final String url, final boolean sbCapable, final boolean prefixAg) {
        // With url "/AGServices/rewriteMode", sbCapable false and prefixAg true, the URI carries
        // urltorewrite=/AGServices/rewriteMode, SBCapable=false, prefixAG=true and
        // certPinningVersion=2. The bundle is read from the Base64 column "translatedtoken".
        return fetchBundle(context, new Uri.Builder().scheme("content").path("getTransLatedUrl").authority(AppUtils.getSHMDXProviderAuthority()).appendQueryParameter("urltorewrite", url).appendQueryParameter("SBCapable", Boolean.toString(sbCapable)).appendQueryParameter("prefixAG", Boolean.toString(prefixAg)).appendQueryParameter("certPinningVersion", "2").build(), "translatedtoken", true);
    }
    
    public static Bundle getAppCert(final Context context, final boolean gatewayCert) {
        // gatewayCert selects the gateway certificate path over the app certificate path; both return raw
        // bytes in the "cert" column.
        final String path = gatewayCert ? "getAGCert" : "getAppCert";
        return fetchBundle(context, new Uri.Builder().scheme("content").path(path).authority(AppUtils.getSHMDXProviderAuthority()).build(), "cert", false);
    }
    
    /**
     * Sends this app's own package name, an optional package id, the refresh flag as "true" or
     * "false" and a fixed app type. The Base64 "AppInfoBundle" column of the first row is decoded
     * into a Bundle. Returns null when the cursor is null or has no row; both cases are logged.
     */
    public static Bundle getAppInfo(final Context context, final boolean policyRefresh, final String packageId) throws MamSdkException {
    	Uri uri ;
        SecureHubProvider.logger.enter("getAppInfo", new Object[] { policyRefresh, packageId });
        Uri.Builder builder = new Uri.Builder().scheme("content").path("appRefresh").authority(AppUtils.getSHMDXProviderAuthority());
        builder.appendQueryParameter("pkgName", context.getPackageName());
        // A null packageId leaves the pkgId parameter out entirely rather than sending it empty.
        if (packageId != null) {
            builder.appendQueryParameter("pkgId", packageId);
        }
        builder.appendQueryParameter("policyRefresh", policyRefresh ? "true" : "false");
        builder.appendQueryParameter("appType", "PREMIUM");
        uri = builder.build();
        Cursor query = context.getContentResolver().query(uri , null, null, null, null);
        Bundle bundle = null;
        if (query == null) {
            logger.error("Failed to read any results from call to getAppInfo");
        }
        else {
            if (query.moveToFirst()) {
                final byte[] decodedBundleData = Base64.decode(getStringColumn(query, "AppInfoBundle"), Base64.DEFAULT);
                final Parcel parcel = Parcel.obtain();
                parcel.unmarshall(decodedBundleData, 0, decodedBundleData.length);
                // unmarshall leaves the data position at the end of the bytes, so it must be reset
                // to 0 or readBundle would find nothing to read.
                parcel.setDataPosition(0);
                // The MAMAppInfo class loader is used so parcelable classes held in the bundle can
                // be resolved when the bundle is unparcelled.
                bundle = parcel.readBundle(MAMAppInfo.class.getClassLoader());
                // The Bundle has already been read, so the parcel can go back to the pool here.
                parcel.recycle();
            }
            else {
                SecureHubProvider.logger.error("Failed to get any results from call to getAppInfo");
            }
            // The cursor is closed whether or not a row was found.
            query.close();
        }
        SecureHubProvider.logger.exit("getAppInfo");
        return bundle;
    }
    
    /**
     * Reads the Base64 string at columnIndex in the first row and unparcels it. A null cursor, an
     * empty cursor and a null cell each log a warning and give null. The cursor is closed in every
     * case except null.
     */
    public static Bundle readBundleColumn(final Cursor cursor, final int columnIndex) {
        Bundle bundle = null;
        if (cursor == null) {
            logger.warning("Cursor was null");
        }
        else {
            if (cursor.moveToFirst()) {
                final String encodedBundle = cursor.getString(columnIndex);
                if (encodedBundle != null) {
                    final byte[] decodedBundleData = Base64.decode(encodedBundle, Base64.NO_PADDING);
                    final Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(decodedBundleData, 0, decodedBundleData.length);
                    parcel.setDataPosition(0);
                    // No class loader is passed here, unlike readBundle and getAppInfo.
                    bundle = parcel.readBundle();
                    parcel.recycle();
                    if (bundle == null) {
                        SecureHubProvider.logger.warning("Read a null bundle from column data");
                    }
                }
                else {
                    SecureHubProvider.logger.warning("Column " + columnIndex + " was empty");
                }
            }
            else {
                logger.warning("Cursor was empty");
            }
            cursor.close();
        }
        return bundle;
    }
    
    /**
     * Shared decoder for fetchBundle; uri is used only in log messages.
     */
    protected static Bundle readBundle(final Uri uri, final String columnName, final boolean isBase64, final Cursor cursor) {
        Bundle bundle = null;
        if (cursor == null) {
            logger.error("Failed to read any results from call to " + uri);
        }
        else {
            if (cursor.moveToFirst()) {
                byte[] decodedBundleData;
                if (isBase64) {
                    // When isBase64 is true the column holds Base64 text, otherwise raw bytes; a missing
                    // column yields a null string here but an empty array on the blob path.
                    decodedBundleData = Base64.decode(getStringColumn(cursor, columnName), Base64.NO_WRAP);
                }
                else {
                    decodedBundleData = getBlobColumn(cursor, columnName);
                }
                final Parcel parcel = Parcel.obtain();
                // The whole decoded array is unmarshalled, from offset 0 to its full length.
                parcel.unmarshall(decodedBundleData, 0, decodedBundleData.length);
                parcel.setDataPosition(0);
                bundle = parcel.readBundle(MAMAppInfo.class.getClassLoader());
                parcel.recycle();
            }
            else {
                SecureHubProvider.logger.error("Failed to get any results from call to " + uri);
            }
            cursor.close();
        }
        return bundle;
    }
    
    /**
     * Returns null for a null bundle or a missing "Policies" string. Any exception thrown while
     * parsing is logged and swallowed, so callers see null instead of an exception.
     */
    public static Policies parsePolicies(final Bundle bundle) throws MamSdkException {
        Policies policies = null;
        if (bundle != null) {
            try {
                final String string = bundle.getString("Policies");
                // The Policies object is assigned before parse runs, so a parse that throws
                // partway has that partly filled object cleared in the catch below.
                if (string != null) {
                    (policies = new Policies()).parse(string);
                }
                else {
                    SecureHubProvider.logger.error("Bundle did not contain XMS policies");
                }
            }
            catch (Exception ex) {
                SecureHubProvider.logger.error(ex.getMessage());
                policies = null;
            }
        }
        return policies;
    }
    
    public static ArrayList<String> getAgFqdns(final Context context) {
        // The bundle comes from the Base64 column "AG_FQDN", and the list is then read from it
        // under a different key.
        final Bundle fetchBundle = fetchBundle(context, new Uri.Builder().scheme("content").path("getAGFQDN").authority(AppUtils.getSHMDXProviderAuthority()).build(), "AG_FQDN", true);
        ArrayList<String> stringArrayList;
        if (fetchBundle != null) {
            // getStringArrayList returns null when the key is absent, so null can also mean a
            // bundle without the list.
            stringArrayList = fetchBundle.getStringArrayList("AG_FQDN_LIST");
        }
        else {
            stringArrayList = null;
        }
        return stringArrayList;
    }
    
    /**
     * Copies four boolean flags from the caller's intent, each false when absent, and adds fixed
     * values for the other extras. The result arrives in the calling activity's onActivityResult
     * under request code 49425. The "RequestCode" extra of 11 is a separate value carried inside
     * the bundle.
     */
    public static void launchAuthActivity(final Activity activity, final Intent intent) {
        // FLAG_ACTIVITY_SINGLE_TOP, so an auth activity already on top is
        // reused instead of a second one being stacked.
        final Intent extras = new Intent().setClassName(AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final Bundle bundle = new Bundle();
        final boolean refresh = intent.getBooleanExtra("Refresh", false);
        final boolean getPolicies = intent.getBooleanExtra("GetPolicies", false);
        final boolean doDeviceCheck = intent.getBooleanExtra("DoDeviceCheck", false);
        final boolean getStaTicket = intent.getBooleanExtra("GetSTATicket", false);
        // Force is always true, while GetDataSAMLToken and GetEncryptionKeys are always false,
        // whatever the incoming intent holds.
        bundle.putBoolean("Force", true);
        bundle.putBoolean("Refresh", refresh);
        bundle.putBoolean("GetPolicies", getPolicies);
        bundle.putBoolean("GetDataSAMLToken", false);
        bundle.putBoolean("GetSTATicket", getStaTicket);
        bundle.putBoolean("DoDeviceCheck", doDeviceCheck);
        bundle.putInt("RequestCode", 11);
        bundle.putBoolean("BlockDnsFromUnmanagedAppsInFullVpn", true);
        bundle.putBoolean("GetEncryptionKeys", false);
        bundle.putLong("wrapperversion", 1L);
        bundle.putInt("LogonAttempts", 1);
        bundle.putString("LogonReason", "Logon Reason: { online = NoReason }");
        extras.putExtras(bundle);
        activity.startActivityForResult(extras, 49425);
    }
    
    public static boolean isMdmType() {
        final String managementType = DeviceInfo.getManagementType();
        // Calling equals on the constant makes a null management type give false rather than
        // throw.
        return "MDM_TYPE".equals(managementType);
    }
    
    /**
     * The cursor must already sit on a row; this neither moves nor closes it. A missing column
     * gives an empty array, never null.
     */
    public static byte[] getBlobColumn(final Cursor cursor, final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return cursor.getBlob(columnIndex);
        }
        return new byte[0];
    }
    
    /**
     * A missing column gives 0L, which cannot be told apart from a stored zero.
     */
    public static long getLongColumn(final Cursor cursor, final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return cursor.getLong(columnIndex);
        }
        return 0L;
    }
    
    public static Bundle getAppSettings(final Context context) {
        // Column 0 of the first row is decoded by readBundleColumn, which also closes the cursor.
        return readBundleColumn(ProviderClient.query(context, 15, ProviderClient.dictionaryCode, null), 0);
    }
    
    public static Bundle revokeAgCert(final Context context, final boolean gatewayCert, final String certId) {
        final String path = gatewayCert ? "revokeAGCert" : "revokeAppCert";
        // certId is sent as idOfAGCertToRevoke on both paths. The reply is read from the raw-byte
        // "cert" column, as in getAppCert.
        return fetchBundle(context, new Uri.Builder().scheme("content").path(path).authority(AppUtils.getSHMDXProviderAuthority()).appendQueryParameter("idOfAGCertToRevoke", certId).build(), "cert", false);
    }
    
    /**
     * query never returns null, so only the row check is needed. When there is no row the initial
     * value is returned. getColumnIndexOrThrow throws IllegalArgumentException if a row exists but
     * lacks the STATicket column.
     */
    public static String getStaTicket(final Context context) {
        final Cursor query = query(context, "staTicket", Collections.emptyMap(), null);
        String staTicket = "";
        if (query.moveToFirst()) {
            staTicket = query.getString(query.getColumnIndexOrThrow("STATicket"));
        }
        query.close();
        return staTicket;
    }
    
    /**
     * Returns null for a missing column; callers that pass the result to Base64.decode get the
     * value unchanged.
     */
    protected static String getStringColumn(final Cursor cursor, final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return cursor.getString(columnIndex);
        }
        return null;
    }
    
    public static Bundle getRewriteMode(final Context context) {
        // Reuses getTranslatedUrl with a fixed path and flags, so the result is the bundle from
        // its "translatedtoken" column.
        return getTranslatedUrl(context, "/AGServices/rewriteMode", false, true);
    }
    
    /**
     * Sends this app's package name as pkgName and returns null when there is no row or no
     * userName column. The cursor is closed in every case.
     */
    public static String getUsername(final Context context) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pkgName", context.getPackageName());
        String username = null;
        final Cursor query = query(context, "getUsername", hashMap, null);
        if (query.moveToFirst()) {
            final int columnIndex = query.getColumnIndex("userName");
            if (columnIndex >= 0) {
                username = query.getString(columnIndex);
            }
        }
        query.close();
        return username;
    }
}
