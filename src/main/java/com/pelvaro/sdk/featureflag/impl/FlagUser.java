/*
 * Describes the current device and user as a small JSON object, built from the launch Bundle, the
 * Context and Build fields, for use as the flag service's user. The builder carries the Context,
 * the Bundle and two optional strings. build reads the Bundle once and fixes the key, customer id,
 * name and management mode. Each toString call rebuilds the JSON, with device details under
 * "custom", so locale and app version are read at that moment.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Locale;
import java.util.Map;

public class FlagUser {

    private static final Logger logger = Logger.getLogger("LDUser");
    private final String key;
    private final String customerId;
    private final String name;

    private final Context context;
    private final String managementMode;
    private final String managedBy;
    private final String provisioningState;


    /**
     * The Bundle must be non-null because it is read here directly. managementMode depends only on
     * whether the Bundle has any entries, so a Bundle holding just an unrelated key still counts
     * as Managed.
     */
    private FlagUser(UserBuilder builder) {
        this.context = builder.context;
        this.managedBy = builder.managedBy;
        this.provisioningState = builder.provisioningState;

        Bundle bundle = builder.bundle;

        this.key = resolveDeviceId(context, bundle);
        this.customerId = resolveCustomerId(bundle);
        this.name = bundle.getString("userId");
        int bundleSize = bundle.size();
        if (bundleSize == 0) {
            this.managementMode = "Unmanaged";
        } else {
            this.managementMode = "Managed";
        }
    }


    //App versionName of the host application.
    private String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to get app version name: " + context.getPackageName());
        }

        // Returns null when the package isn't found; putString then sends it as an empty string.
        return null;
    }

    /**
     * A non-empty deviceId from the Bundle wins. A missing or empty one falls back to the GUID
     * from AppUtils.
     */
    private static String resolveDeviceId(Context context, Bundle bundle) {
        String deviceId = bundle.getString("deviceId", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = AppUtils.getOrCreateDeviceGuid(context);
        }
        return deviceId;

    }


    /**
     * A missing or empty customerId becomes "Unmanaged-Sdk".
     */
    private static String resolveCustomerId(Bundle bundle) {
        String cid = bundle.getString("customerId", "");
        if (TextUtils.isEmpty(cid)) {
            cid = "Unmanaged-Sdk";
        }
        return cid;
    }


    // Builds the user attributes sent to LaunchDarkly.
    private Map<String, Object> toMap() {

        final Map<String, Object> map = new ArrayMap<>(4);
        // Takes the first entry of the configured locale list, which is the primary locale.
        // getLocales needs API 24 or later.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // A nested map, which writeJson emits as a JSON object under "custom".
        map.put("custom", buildDeviceInfo(locale));
        putString(map, "key", key);
        putString(map, "name", name);
        // The country name is localized to the default locale, for example "Germany" for de_DE
        // when the default is English.
        putString(map, "country", locale.getDisplayCountry());
        return map;
    }

    private Map<String, Object> buildDeviceInfo(Locale locale) {
        Map<String, Object> map = new ArrayMap<>(30);
        putString(map, "manufacturer", Build.MANUFACTURER);
        putString(map, "language", locale.getLanguage());
        putString(map, "customerId", customerId);
        // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the preferred one.
        putString(map, "cpuAbi", Build.SUPPORTED_ABIS[0]);
        putString(map, "locale", locale.getISO3Country());
        putString(map, "languageVariant", locale.getVariant());
        putString(map, "managementMode", managementMode);
        putString(map, "product", android.os.Build.PRODUCT);
        putString(map, "tags", android.os.Build.TAGS);
        putString(map, "type", android.os.Build.TYPE);
        putString(map, "board", android.os.Build.BOARD);
        putString(map, "brand", android.os.Build.BRAND);
        putString(map, "model", android.os.Build.MODEL);
        // Stored as an Integer so writeJson emits it without quotes, for example "sdk":30.
        map.put("sdk", android.os.Build.VERSION.SDK_INT);
        putString(map, "release", android.os.Build.VERSION.RELEASE);
        putString(map, "sdkVersion", "21.11.0");
        putString(map, "appPackageName", context.getPackageName());
        putString(map, "appVersion", getAppVersion(context));
        putString(map, "managedBy", managedBy);
        putString(map, "provisioningState", this.provisioningState);
        return map;
    }


    /**
     * Writes a map as JSON by hand. Nested maps recurse, Strings are wrapped in quotes unchanged
     * with no escaping, and anything else goes through String.valueOf, so numbers come out bare.
     * Entries follow the map's iteration order and are separated by a comma and newline. An empty
     * map gives {}.
     */
    private static void writeJson(StringBuilder builder, Map<String, Object> customMap) {
        builder.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : customMap.entrySet()) {

            String key = entry.getKey();
            Object val = entry.getValue();
            // Adds a separator before every entry except the first.
            if (!first) {
                builder.append(',');
                builder.append('\n');
            }
            first = false;
            builder.append('\"');
            builder.append(key);
            builder.append('\"');
            builder.append(':');
            if (val instanceof Map) {
                writeJson(builder, (Map<String, Object>) val);
            } else if (val instanceof String) {
                builder.append('\"');
                builder.append(val);
                builder.append('\"');
            } else {
                builder.append(val);
            }

        }
        builder.append('}');

    }

    /**
     * Null becomes "" so every attribute is written as a quoted string and never as a bare null.
     */
    private static void putString(Map<String, Object> map, String k, String v) {
        if (v == null) {
            v = "";
        }
        map.put(k, v);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        writeJson(builder, this.toMap());
        return builder.toString();

    }

    /**
     * Both setters are optional; an unset value is sent as an empty string.
     */
    public static class UserBuilder {
        private final Context context;
        private final Bundle bundle;
        private String managedBy;
        private String provisioningState;

        public UserBuilder(Context context, Bundle intentBundle) {
            this.context = context;
            this.bundle = intentBundle;
        }


        public UserBuilder setManagedBy(String managedBy) {
            this.managedBy = managedBy;
            return this;
        }

        public FlagUser build() {
            return new FlagUser(this);
        }

        public UserBuilder setProvisioningState(String provisioningState) {
            this.provisioningState = provisioningState;
            return this;
        }
    }


}
