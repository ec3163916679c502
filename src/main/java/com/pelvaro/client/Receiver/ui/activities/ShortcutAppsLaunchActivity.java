package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.client.Receiver.injection.ReceiverModule;

/**
 * Target of the home-screen shortcuts that StoreShortcutHelper pins: opens the resource's URI, or
 * the store the shortcut belongs to, and closes.
 */
public class ShortcutAppsLaunchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("RESOURCE_URI_DETAIL");
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            startActivity(new Intent(this, ReceiverModule.getStoreBrowserActivityClass())
                    .putExtra("storeID", getIntent().getStringExtra("RESOURCE_CONTENT_DETAIL"))
                    .putExtra("PIN_RESOURCE_ID", getIntent().getStringExtra("PIN_RESOURCE_ID")));
        }
        finish();
    }
}
