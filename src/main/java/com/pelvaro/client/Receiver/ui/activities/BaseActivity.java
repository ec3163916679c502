package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.smartcard.BtReaderProbe;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

/**
 * Base of the app's screens: registers itself with the application for foreground tracking, routes
 * menu items through handleMenuItem, and logs in to a store chosen from the account screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Sent as its ordinal in the "FeedbackAction" extra to FeedbackActivity.
     */
    public enum FeedBackChoice {
        SendFeedback
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CitrixApplication.registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CitrixApplication.getApplication().setCurrentActivity(this);
    }

    /**
     * Returns true when the item was handled; subclasses add their own items.
     */
    public boolean handleMenuItem(int itemId) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    public BtReaderProbe getSmartCardReader() {
        return BtReaderProbe.getInstance();
    }

    /**
     * Launches the store through the account presenter and opens the store browser once it is
     * ready.
     */
    public void loginToStore(IStoreRepository.StoreInput store, StoreSelectionActions storeManager, BtReaderProbe reader) {
        storeManager.launchStore(this, store, launched ->
                startActivity(new Intent(this, ReceiverModule.getStoreBrowserActivityClass())));
    }
}
