package com.pelvaro.client.Receiver.ui.activities;

import com.pelvaro.client.Receiver.contracts.ModelContract;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ViewContract;

/**
 * Hosts the prompt in which the user picks one of several stores or users.
 */
public class StoreSelectorActivity extends DialogActivity {
    public static ModelContract showStoreSelector(PromptContract.RequestType type, ViewContract options) {
        return awaitDialogResult(StoreSelectorActivity.class, type, options);
    }
}
