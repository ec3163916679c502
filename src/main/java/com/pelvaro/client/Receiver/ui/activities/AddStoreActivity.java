package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;

import com.pelvaro.client.Receiver.contracts.StorePolicy;
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationConstants;

import org.parceler.Parcels;

/**
 * Adds a further account. A policy store ("storePolicy", wrapped by Parcels) or a store address
 * ("storeUrl") given by the caller is filled in and added at once; the migration flag marks a
 * start from the cloud migration prompt.
 */
public class AddStoreActivity extends WelcomeActivity {
    private boolean migrationFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        migrationFlow = getIntent().getBooleanExtra(MigrationConstants.getMigrationFlowKey(), false);
        String url = getIntent().getStringExtra("storeUrl");
        if (getIntent().hasExtra("storePolicy")) {
            StorePolicy policy = Parcels.unwrap(getIntent().getParcelableExtra("storePolicy"));
            url = policy.getUrl();
        }
        if (url != null) {
            address.setText(url);
            addAccount(url);
        }
    }

    public boolean isMigrationFlow() {
        return migrationFlow;
    }
}
