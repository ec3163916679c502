/*
 * A settings preference whose click builds a fresh RsaTokenManager and starts its PIN prompt,
 * logging any failure instead of throwing.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.pelvaro.client.Receiver.util.AppLog;

/**
 *
 * The preference associated with the "Show Passcode" button in settings; clicking it starts the RSA soft token passcode display flow
 */
public class ShowPasscodePreference extends Preference {

    private OnPreferenceClickListener clickListener;

    public ShowPasscodePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Both constructors install the same listener, so the click behaviour does not depend on
        // which one inflation uses.
        clickListener = preference -> showPasscodeFlow(preference);

        setOnPreferenceClickListener(clickListener);
    }

    public ShowPasscodePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        clickListener = preference -> showPasscodeFlow(preference);

        setOnPreferenceClickListener(clickListener);
    }

    private boolean showPasscodeFlow(Preference preference) {
        try {
            Context ctx = getContext();
            // A new manager is built on each click, so the token list reflects the device's state
            // at click time.
            RsaTokenManager rsaTokenManager = new RsaTokenManager(ctx);
            rsaTokenManager.showPasscode();
        } catch (Exception e) {
            AppLog.error("ShowPasscodePreference", "Failed to create RSATokenManager or start passcode display flow: " + e);
        }

        // Returns true even after a failure, so the click always counts as handled.
        return true;
    }

}
