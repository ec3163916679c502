package userinfo;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the store's configuration service says about the user, as the launch hands it to the
 * session: whether its policies apply, its settings for this user, and the feature metadata that
 * the settings override.
 */
public class UserInfo {
    private final boolean configServiceEnabled;
    private final Map<String, String> userInfoMap;
    private final Map<String, String> featureFlagMetaData;

    public UserInfo(Intent launchIntent) {
        configServiceEnabled = launchIntent != null
                && Boolean.parseBoolean(launchIntent.getStringExtra("ApplyConfigStorePolicies"));
        userInfoMap = toStrings(launchIntent == null ? null : launchIntent.getSerializableExtra("NonUIConfigServiceSettings"));
        featureFlagMetaData = toStrings(launchIntent == null ? null : launchIntent.getSerializableExtra("NON_UI_SETTINGS_DEFAULTS"));
    }

    private static Map<String, String> toStrings(Serializable extra) {
        Map<String, String> result = new HashMap<>();
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        }
        return result;
    }

    public boolean isConfigServiceEnabled() {
        return configServiceEnabled;
    }

    public Map<String, String> getUserInfoMap() {
        return userInfoMap;
    }

    public Map<String, String> getFeatureFlagMetaData() {
        return featureFlagMetaData;
    }
}
