package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

/**
 * Shown when the store can't be reached; Retry starts the app's routing again from the splash.
 */
public class NetworkFailureActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_failure);
        findViewById(R.id.network_failure_retry).setOnClickListener(v -> {
            startActivity(new Intent(this, ReceiverModule.getSplashActivityClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
