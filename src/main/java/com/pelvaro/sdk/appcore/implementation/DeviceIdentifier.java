package com.pelvaro.sdk.appcore.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Class to manage computing Device Id and Customer Id values.
 * The Device Id and Customer Id are used in Feature Flags calculations.
 *
 */
public class DeviceIdentifier {

    private static final Logger LOG = Logger.getLogger("MDX-LDIdentifyInfo");
    /**
     * Android ids equal to this value are treated as missing and replaced by a fallback.
     */
    private static final String KNOX_DEVICE_ID = "9774d56d682e549c";

    //
    // Customer ID
    // - passed to feature flag API
    private static final String DEFAULT_CUSTOMER_ID = "Unmanaged-customer";

    /**
     * Never reassigned here, so every identity bundle carries the default value.
     */
    private static String customerId = DEFAULT_CUSTOMER_ID;

    /**
     * Gets the Customer Id.
     *
     * @return the Customer Id
     */
    public static synchronized String getCustomerId() {
        return customerId;
    }

    /**
     * Computes the hashed device id.
     *
     * - Uses the Android ID.
     * - If it is empty or the known fixed value, uses the TelephonyManager device id.
     * - If that is still empty or the fixed value, uses the build serial number.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String computeDeviceId(final Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Each fallback runs only while the id is empty or equals the fixed value. Errors from the
        // telephony lookup, such as a missing permission, are logged and the next fallback is
        // tried.
        if (TextUtils.isEmpty(deviceId) || KNOX_DEVICE_ID.equals(deviceId)) {
            // The TelephonyManager.getDeviceId returns the IMEI (International Mobile
            // Equipment Identity) for GSM and the MEID or ESN (Mobile Equipment
            // Identifier) for CDMA phones.
            try {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (Exception e) {
                LOG.debug1("Error in TelephonyManager.getLDDeviceId().", e);
            }
        }

        if (TextUtils.isEmpty(deviceId) || KNOX_DEVICE_ID.equals(deviceId)) {
            // The serial may still be the fixed value. It is hashed like any other id.
            deviceId = Build.SERIAL;
        }

        // Return empty string if can't get a Device Id value.
        if (TextUtils.isEmpty(deviceId)) {
            // An empty result is not cached, so every later call tries the lookup again.
            return "";
        } else {
            // Computed Device Id value is hashed.
            try {
                return CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO).getHashValue(deviceId);
            } catch (CryptoException e) {
                // This log line contains the raw, unhashed id.
                LOG.critical("Failed to generate crypto hash of deviceId = " + deviceId);
                return "";
            }
        }
    }

    /**
     * @param context
     * @return Bundle containing the device ID and customer ID
     */
    public static Bundle buildIdentityBundle(final Context context) {
        final Bundle bundle = new Bundle();
        bundle.putString("deviceId", getDeviceId(context));
        bundle.putString("customerId", DeviceIdentifier.getCustomerId());
        return bundle;
    }

    // Cached device id, computed on first use.
    private static String cachedDeviceId = null;

    /**
     * Gets the  device id.
     *
     * @return the device id
     */
    public static synchronized String getDeviceId(Context context) {
        // Once a non-empty value is computed it is kept for the life of the process, and any later
        // context is ignored.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = resolveDeviceId(context);
        }
        return cachedDeviceId;
    }

    private static String resolveDeviceId(final Context context) {
        if (context == null) {
            // This is reached only while nothing is cached. Once a value is cached, a null context
            // is accepted.
            throw new IllegalStateException("getLDDeviceId requires a Context");
        }
        return computeDeviceId(context);
    }
}
