/*
 * Decides whether the IME channel module loads. Both conditions must hold: the "rfandroid_ime"
 * feature flag is enabled (queried with Boolean.TRUE) and the profile's keyboard-sync property is
 * true, which defaults to false when absent.
 */
package com.pelvaro.client.module.vd.ime;

import app.featureflag.FeatureFlagManager;
import app.logging2.Logger2;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

public class CanLoad extends BaseCanLoad {
    private static final String LOG_CAT = "IME: driver";

    @Override
    public boolean shouldLoad(PropertySource source) {
        boolean shouldLoad = FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_ime", Boolean.TRUE)
                && PropertySource.PropertyReader.getBoolean(source, ICAProfile.keyboardSyncKey, false);

        // The logged value is the combined result, not the raw keyboardSync property.
        Logger2.log(LOG_CAT, "shouldLoad: keyboardSync=" + shouldLoad);
        return shouldLoad;
    }
}
