package com.pelvaro.client.Receiver.ui.customcomponents.preferences;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import storeinfo.StoreInfo;

/**
 * The settings entry of the current account: the store's name as its title, and its URL (with the
 * store's description, where it has one) as its summary.
 */
public class AccountDetailPreference extends Preference {
    private String storeUrl;
    private StoreInfo storeInfo;
    private Handler handler;

    public AccountDetailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAccountDetail(String storeName, String storeUrl) {
        this.storeUrl = storeUrl;
        setTitle(storeName);
        showSummary();
    }

    /** The settings screen's handler, on which work for this entry is posted. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setStoreInfo(StoreInfo storeInfo) {
        this.storeInfo = storeInfo;
        showSummary();
    }

    private void showSummary() {
        String description = storeInfo == null ? null : storeInfo.getDescription();
        setSummary(TextUtils.isEmpty(description) ? storeUrl : storeUrl + "\n" + description);
    }
}
