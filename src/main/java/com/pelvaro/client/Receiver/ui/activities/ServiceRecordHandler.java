package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;

/**
 * Takes a service-record file handed to the app (a VIEW intent: its URI and MIME type) and adds
 * its stores through the service-record presenter; the account list then shows them. A record
 * that can't be read shows its error here.
 */
public class ServiceRecordHandler extends BaseActivity implements AccountView {
    private View progress;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_record);
        progress = findViewById(R.id.service_record_progress);
        status = findViewById(R.id.service_record_status);
        Intent intent = getIntent();
        ReceiverModule.createServiceRecordPresenter(this).writeDocument(intent.getType(), intent.getData(), getContentResolver());
    }

    @Override
    public void showAccountList() {
        startActivity(new Intent(this, ReceiverModule.getStoreListActivityClass()));
        finish();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAccountDetails(AccountDocument account) {
        if (account != null) {
            showAccountList();
        }
    }

    @Override
    public void onError(ErrorType e) {
        status.setText(getString(R.string.service_record_error, String.valueOf(e)));
    }
}
