/*
 * Finishes as soon as it is created, returning TerminationManager's termination code as the
 * activity result to whoever started it.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.hdx.sdk.api.TerminationConstants;

public class HDXTerminateActivity extends Activity implements TerminationConstants {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(TerminationManager.getInstance().getTerminationCode());
        finish();
    }
}
