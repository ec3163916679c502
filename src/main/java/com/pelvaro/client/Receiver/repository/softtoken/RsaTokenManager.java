/*
 * Reads the device's RSA soft-token list once, when it is constructed, and exposes the first
 * token's serial number and expiry date, or a "no token" string. It can also delete the first
 * token. showPasscode asks for a PIN through RsaUiAdapter and opens the passcode screen with the
 * PIN that was entered.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSAShowPinPasscodeActivity;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Provides interface to do operations on RSA soft token
 * 
 */
public class RsaTokenManager {
    /**
     * This is static but is reassigned by every constructor, so all instances share the string
     * from the most recently used Context's resources.
     */
    private static String NO_TOKEN_MESSAGE;

    private AndroidSecurIDLib securIdLib = null;
    private ArrayList<TokenMetadata> tokens = null;

    Context context = null;
    Resources resources = null;

    public RsaTokenManager(Context ctx) throws SecurIDLibException {

        context = ctx;
        resources = context.getResources();

        //Note: NO_TOKEN_MESSAGE is returned in place of the serial number and expiration date when no token is present
        NO_TOKEN_MESSAGE = resources.getString(R.string.strRSANoTokenFound);

        securIdLib = new AndroidSecurIDLib(ctx);
        // This is a snapshot; tokens imported or deleted later are not seen until a new manager is
        // built.
        tokens = Collections.list(securIdLib.getTokenList());
    }

    public void deleteToken() throws SecurIDLibException {
        if (hasTokens()) {
            // Only the first token is removed, and the cached list is not updated afterwards.
            String serial = tokens.get(0).getSerialNumber();
            securIdLib.deleteToken(serial);
        }
    }

    public void showPasscode() {

        RsaUiAdapter.PinCallback pinCallback = new RsaUiAdapter.PinCallback() {

            @Override
            public void onPinEntered(String pin) {
                // This runs on the background thread that RsaUiAdapter creates for the dialog, not
                // on the UI thread.
                Intent pinIntent = new Intent(context, RSAShowPinPasscodeActivity.class);
                pinIntent.putExtra("Pin", pin);
                context.startActivity(pinIntent);
            }

            @Override
            public void onCancel() {
                // do nothing
            }

        };

        RsaUiAdapter.promptPin(context, pinCallback);
    }

    public String getExpirationText() {
        String strExpiration = NO_TOKEN_MESSAGE;

        if (hasTokens()) {
            TokenMetadata token = tokens.get(0);
            // Only the date is shown, with no time of day, in the device's locale format.
            strExpiration = DateUtils.formatDateTime(context, token.getExpirationDate(), DateUtils.FORMAT_SHOW_DATE);
        }

        return strExpiration;
    }

    public String getSerialOrMessage() {
        // return serial number or no token message if not found
        String returnValue = NO_TOKEN_MESSAGE;

        if (hasTokens()) {
            TokenMetadata token = tokens.get(0);
            returnValue = token.getSerialNumber();
        }

        return returnValue;
    }

    public boolean hasTokens() {
        // Both the list and the library must be non-null, and the list must be non-empty, for the
        // token getters to read entry 0.
        return tokens != null && securIdLib != null && tokens.size() > 0;
    }
}
