package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * Registers for the test-drive store: the entered e-mail goes to the welcome presenter's demo
 * registration instead of account discovery.
 */
public class DemoActivity extends WelcomeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.demo_title);
        address.setHint(R.string.demo_hint);
    }

    @Override
    protected void addAccount(String input) {
        presenter.storeCredentials(input, input);
    }
}
