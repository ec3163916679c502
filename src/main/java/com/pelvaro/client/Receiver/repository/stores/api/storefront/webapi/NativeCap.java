/*
 * Builds the capabilities JSON object that describes this client: whether offline is enabled, the
 * API version, device and build details, the preferred language, the supported functions and a
 * migration-guide flag. The constructor fills the fixed values once. setFunctions,
 * setFeatureFlags, setMenuOptions and setShowStoreFrontToWorkspaceMigrationGuideInfo may then be
 * called in any order, and toJson reads whatever they left at the moment it runs. Fields marked
 * with @Expose go through Gson, while the feature-flag and menu entries are kept as ready-made
 * JSON fragments and spliced in by hand.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.ScreenSize;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.credential.LocaleInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCap {
    private static final String API_VERSION = "1.1";

    private static final String NATIVE_WEB_RESPONSE_FUNC = "ctxs_getCapabilities_complete";

    @Expose
    @SerializedName("enableOffline")
    private final boolean mEnabledOffline;
    @Expose
    @SerializedName("apiversion")
    private final String mApiVersion;
    @Expose
    @SerializedName("platform")
    private final Platform mPlatform;
    @Expose
    @SerializedName("functions")
    private List<String> mFunctions;
    @Expose
    @SerializedName("preferredLanguages")
    private List<String> mPrefLocale;

    @Expose
    @SerializedName("showStoreFrontToWorkspaceMigrationGuideInfo")
    private boolean showStoreFrontToWorkspaceMigrationGuideInfo;

    /**
     * Holds a complete "featureFlags":{...} member without outer braces, or null to leave it out
     * of toJson; mMenuOptions below holds the "menuPreferences" member in the same form.
     */
    private String mEnabledFeatureFlags = null;
    private String mMenuOptions;
    private static final String MENU_REFRESH = "refresh";
    private static final String MENU_ABOUT = "about";
    private static final String MENU_PREFERENCES = "preferences";
    private static final String MENU_LOGOFF = "logOff";
    private static final String TAG = "NativeCap";

    /**
     * Offline is always reported as disabled and the API version as "1.1". The platform details
     * and the language list are captured once here and not refreshed later.
     */
    public NativeCap() {
        mEnabledOffline = false;
        mApiVersion = API_VERSION;
        mPlatform = createPlatform();
        mPrefLocale = getPreferredLanguages();
    }

    public String toJson() {

        // Only @Expose fields are written, and Gson skips null fields, so "functions" is absent
        // when setFunctions was never called or was given null.
        String chunk = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
        // Dropping the final "}" reopens the object so the stored fragments can be appended, e.g.
        // {"enableOffline":false,...} loses its brace, then ,"featureFlags":{"x":true} and a
        // closing } are added. The leading comma is valid because enableOffline, a primitive, is
        // always written, so the object is never empty.
        chunk = chunk.substring(0, chunk.length() - 1);
        if (mEnabledFeatureFlags != null) {
            chunk += "," + mEnabledFeatureFlags;
        }
        if (mMenuOptions != null) {
            chunk += ("," + mMenuOptions);
        }
        chunk += "}";

        return chunk;
    }

    /**
     * Returns a one-element list holding the current locale tag from LocaleInfo.
     */
    private List<String> getPreferredLanguages() {
        ArrayList<String> languages = new ArrayList<>();

        languages.add(LocaleInfo.getLocaleTag());
        return languages;
    }

    /**
     * Gathers device and build details. The build type is DEBUG when
     * AndroidUtil.isSupportedPlatform() is false; otherwise it is RELEASE when the MDM setup state
     * is 0 and ENTERPRISE for any other state. The device type is Android_Tablet only for large
     * tablets.
     */
    private Platform createPlatform() {
        CitrixApplication app = CitrixApplication.getApplication();
        // uuid
        String uuid = DeviceInfo.getDeviceId();

        // bundle id
        String appPackageName = app.getPackageName();

        // marketing version
        String marketingVersion = AndroidUtil.getAppVersionName();

        // device type
        String model = AndroidUtil.isLargeTablet(app.getContext()) ? "Android_Tablet" : "Android_Phone";

        // Build type: DEBUG, RELEASE or ENTERPRISE
        String buildType = AndroidUtil.isSupportedPlatform() ? (AndroidUtil.getMdmSetupState() == 0 ? "RELEASE" : "ENTERPRISE") : "DEBUG";

        // Screen size
        ScreenSize screenSize = AndroidUtil.getScreenSize();
        // Writes the size inside braces, e.g. a 1080 by 1920 screen gives "{1080,1920}".
        String resolution = String.format("{%s,%s}", screenSize.getWidth(), screenSize.getHeight());

        // Platform
        String platform = AndroidUtil.getSdkVersionString();

        // The build version and platform arguments are passed as empty strings, and the SDK
        // version string goes in the sdk position.
        return new Platform(uuid, appPackageName, marketingVersion, "", "", model, resolution, platform, buildType);
    }

    /**
     * A null list stores "featureFlags":{}, and an empty list returns early and keeps any earlier
     * value. Otherwise each name becomes a key set to true, e.g. ["a"] gives
     * "featureFlags":{"a":true}. A JSONException on any name is logged and the method returns,
     * keeping the earlier value.
     */
    public void setFeatureFlags(List<String> enabledFlags) {
        JSONObject enabledFlagsJson = new JSONObject();
        if (null != enabledFlags) {
            // an empty list leaves the feature flags unchanged
            if (enabledFlags.size() == 0) {
                return;
            }
            for (int i = 0; i < enabledFlags.size(); i++) {
                try {
                    enabledFlagsJson.put(enabledFlags.get(i), true);
                } catch (JSONException e) {
                    AppLog.error(TAG, AppLog.getStackTrace(e));
                    return;
                }
            }
        }
        mEnabledFeatureFlags = String.format("\"featureFlags\":%s", enabledFlagsJson.toString());
    }

    /**
     * The list reference is stored as given and written as the "functions" array by toJson; null
     * leaves the key out.
     */
    public void setFunctions(List<String> funcs) {
        mFunctions = funcs;
    }

    /**
     * Follows the same null, empty and error rules as setFeatureFlags, but nests the names under a
     * "menuPreferences" key.
     */
    public void setMenuOptions(List<String> menuOptions) {
        JSONObject menuPreferenceJson = new JSONObject();
        if (null != menuOptions) {
            // an empty list leaves the menu options unchanged
            if (menuOptions.size() == 0) {
                return;
            }
            for (int i = 0; i < menuOptions.size(); i++) {
                try {
                    menuPreferenceJson.put(menuOptions.get(i), true);
                } catch (JSONException e) {
                    AppLog.error(TAG, AppLog.getStackTrace(e));
                    return;
                }
            }
        }
        JSONObject menuPref = new JSONObject();
        try {
            menuPref.put("menuPreferences", menuPreferenceJson);
        } catch (JSONException e) {
            AppLog.error(TAG, AppLog.getStackTrace(e));
            return;
        }
        // strip the enclosing braces so the entry can be appended to the main JSON object
        String tmp = menuPref.toString().substring(1);
        // For example, {"menuPreferences":{"refresh":true}} becomes
        // "menuPreferences":{"refresh":true} once the first and last characters are removed.
        mMenuOptions = tmp.substring(0, tmp.length() - 1);
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void setShowStoreFrontToWorkspaceMigrationGuideInfo(Boolean showGuide) {
        this.showStoreFrontToWorkspaceMigrationGuideInfo = showGuide;
    }

    public static class Platform {
        public Platform(String id, String bundleId, String marketingVersion, String buildVersion,
                        String platform, String model, String resolution, String sdk, String buildType) {

        }
    }

}
