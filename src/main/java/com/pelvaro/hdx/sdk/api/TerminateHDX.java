/*
 * Relay activity that opens HDXTerminateActivity with request code 1010, copies that screen's
 * result code into its own result, and finishes.
 */
package com.pelvaro.hdx.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.hdx.client.gui.HDXTerminateActivity;

public class TerminateHDX extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the 1010 request started in onCreate is relayed; other results go straight to the
        // superclass.
        if (requestCode == 1010) {
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Never taken; keeps the cancel fallback below compilable.
            if (false) {
                throw new ClassNotFoundException();
            }
            // The outcome comes back through onActivityResult, which finishes this activity.
            startActivityForResult(new Intent(TerminateHDX.this, HDXTerminateActivity.class),
                    1010);
        } catch (ClassNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
