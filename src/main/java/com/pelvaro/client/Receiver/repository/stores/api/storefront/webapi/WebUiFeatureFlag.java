package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.util.ArrayList;
import java.util.List;

import app.featureflag.FeatureFlags;

/**
 * The feature flags that the store's web UI reads from the capabilities answer
 * (sync_getCapabilities): the names of those that are on for the store.
 */
public class WebUiFeatureFlag {

    private static final int[] WEB_UI_FLAGS = {
            R.string.rfandroid_4699_web_ui_changes,
            R.string.rfandroid_4652_iws_js_callbacks,
            R.string.rfandroid_5679_parallel_execution_of_ajax_calls,
            R.string.rfandroid_8456_file_upload,
            R.string.iwsand_290_window_open_support
    };

    public List<String> getFeatures(String storeId) {
        List<String> features = new ArrayList<>();
        for (int flag : WEB_UI_FLAGS) {
            if (FeatureFlags.getInstance().isEnabled(flag, storeId)) {
                features.add(CitrixApplication.getApplication().getString(flag));
            }
        }
        return features;
    }
}
