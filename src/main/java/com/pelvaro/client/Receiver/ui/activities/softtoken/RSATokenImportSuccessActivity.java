/*
 * Confirms a successful token import and offers two next steps. onCreate first broadcasts a
 * token-file refresh through TokenFileRefreshReceiver and then builds the layout. One button
 * closes the screen; the other opens RSAShowPinPasscodeActivity and closes this one.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.softtoken.TokenFileRefreshReceiver;

public class RSATokenImportSuccessActivity extends AppCompatActivity {

    /**
     * Method reference used as the click listener of the generate button in initViews.
     */
    View.OnClickListener generatePinClickListener = this::openPasscodeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The refresh broadcast goes out before the layout is set, on every creation of this
        // screen.
        TokenFileRefreshReceiver.sendRefreshBroadcast(this);
        initViews();
    }

    private void openPasscodeScreen(final View view)
    {
        Intent profileIntent = new Intent(RSATokenImportSuccessActivity.this, RSAShowPinPasscodeActivity.class);
        // The passcode screen reads this "Pin" extra; here it is always the fixed literal "0000".
        profileIntent.putExtra("Pin", "0000");
        startActivity(profileIntent);
        finish();
    }

    private void finishOnClick(View v)
    {
        finish();
    }

    private void initViews()
    {
        setContentView(R.layout.tokenimportsuccess);
        final View havePinBtn = findViewById(R.id.tokenimportButtonHavePin);
        havePinBtn.setOnClickListener((v) -> {
            finishOnClick(v);
        });

        final View generatePinBtn = findViewById(R.id.tokenimportButtonGeneratePin);
        generatePinBtn.setOnClickListener(generatePinClickListener);
    }
}
