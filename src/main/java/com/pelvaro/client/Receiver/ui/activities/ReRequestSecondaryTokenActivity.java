package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.SettingsView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

/**
 * Asks the store given in the "storeId" extra for a new secondary token, showing progress, and
 * closes once it is granted.
 */
public class ReRequestSecondaryTokenActivity extends BaseActivity implements SettingsView {
    private View progress;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_token);
        progress = findViewById(R.id.request_token_progress);
        status = findViewById(R.id.request_token_status);
        ReceiverModule.createSettingsPresenter(this).onValueSelected(getIntent().getStringExtra("storeId"));
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSettings() {
        finish();
    }

    @Override
    public void onError(ErrorType e) {
        status.setText(String.valueOf(e));
    }
}
