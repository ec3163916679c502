package com.pelvaro.client.Receiver.ui.activities;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.smartcard.BtReaderProbe;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import androidx.biometric.BiometricPrompt;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.security.BiometricAuth;
import app.storeflow.ResponseWithErrorKind;
import display.PipHelper;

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
        // Screens that fill R.id.content_frame find it here; the others set their own layout.
        setContentView(R.layout.activity_base);
        CitrixApplication.registerActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CitrixApplication.getApplication().setCurrentActivity(this);
    }

    /**
     * Whether a screen may shrink into picture-in-picture: the user allows it for the app (read
     * by the web screens as pipEnabled).
     */
    protected boolean getPipEnabled() {
        return PipHelper.PipUtils.checkPipPermission(this);
    }

    /**
     * Moves the screen's content (R.id.content_frame) down by the given pixels, below an action
     * bar drawn over it.
     */
    protected void setContentTopMargin(int topMargin) {
        View content = findViewById(R.id.content_frame);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        params.topMargin = topMargin;
        content.setLayoutParams(params);
    }

    /** Puts the content back at the top, once the action bar over it is hidden. */
    protected void resetContentMargin() {
        setContentTopMargin(0);
    }

    /**
     * Returns true when the item was handled; subclasses add their own items.
     */
    public boolean handleMenuItem(int itemId) {
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Shows the action bar's back arrow in the given colour (a colour name or #RRGGBB).
     */
    protected void setupToolbarWithBackIcon(String color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable up = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            if (up != null) {
                up = up.mutate();
                up.setTint(Color.parseColor(color));
                actionBar.setHomeAsUpIndicator(up);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the biometric prompt; when it ends in an error (cancelled, locked out, no biometrics),
     * the app stays locked behind a dialog whose button asks again.
     */
    public void promptBiometricAuth() {
        BiometricAuth.Companion.showAuthPrompt(this, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                BiometricAuth.Companion.showLockedDialog(BaseActivity.this);
            }
        });
    }

    /**
     * Logs off every store (the way out when the biometric sign-in that policy requires is not set
     * up on the device), then closes this screen.
     */
    public void logOffAllStores() {
        DependencyFactory.createStoreRepository().handleLogout(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
        ServiceLocator.getWorkflow().execute(DependencyFactory.createLogoffAllUseCase(),
                DependencyFactory.createRequestBuilder(),
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ResponseWithErrorKind response) {
                        finish();
                    }

                    @Override
                    public void reportError(ResponseWithErrorKind response) {
                        finish();
                    }
                }));
    }

    public BtReaderProbe getSmartCardReader() {
        return BtReaderProbe.getInstance();
    }

    /**
     * Restores the store's settings to its defaults, then selects it through the account
     * presenter, whose view opens the store's screen once it is loaded (StoreListView.showStatus).
     */
    public void loginToStore(IStoreRepository.StoreInput store, StoreSelectionActions storeManager, BtReaderProbe reader) {
        storeManager.launchStore(this, store, storeManager::selectStore);
    }
}
