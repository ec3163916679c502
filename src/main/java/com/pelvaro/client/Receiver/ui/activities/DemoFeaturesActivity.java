/*
 * Shows the demo features layout, and its start button opens whichever demo registration screen
 * ReceiverModule names.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

/**
 * Introduces the demo and leads to its registration.
 */
public class DemoFeaturesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_features);
        // The demo registration class is looked up through ReceiverModule each time the button is
        // tapped, not when the screen is created.
        findViewById(R.id.demo_features_start).setOnClickListener(v ->
                startActivity(new Intent(this, ReceiverModule.getDemoActivityClass())));
    }
}
