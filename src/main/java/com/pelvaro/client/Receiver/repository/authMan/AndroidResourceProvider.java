/*
 * Supplies the authentication library with its user-facing text by translating each
 * ResourceProvider.Id into an Android string resource. The Resources object is captured once from
 * the Context given at construction, and each getString call switches on the id and reads the
 * matching AUTHMAN_ resource through it.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.ResourceProvider;

public class AndroidResourceProvider implements ResourceProvider {

    /**
     * Taken from the Context once, so every lookup goes through this single Resources instance.
     */
    private final Resources resources;

    /**
     * Package-private, so only code in this package can create a provider.
     */
    AndroidResourceProvider(Context context) {
        this.resources = context.getResources();
    }

    @Override
    public String getString(Id id) {
        // Each case reads the resource whose name is the id's name with an AUTHMAN_ prefix. A null
        // id throws NullPointerException here, because Java switches on an enum by calling
        // ordinal().
        switch (id) {
            case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
                return this.resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING);
            case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
                return this.resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING);
            case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
                return this.resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING);
            case IDS_LOGON_BUTTON_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL);
            case IDS_OK_BUTTON_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL);
            case IDS_PASSWORD1_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_PASSWORD1_LABEL);
            case IDS_PASSWORD2_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_PASSWORD2_LABEL);
            case IDS_PASSWORD_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_PASSWORD_LABEL);
            case IDS_PASSCODE_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_PASSCODE_LABEL);
            case IDS_USERNAME_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_USERNAME_LABEL);
            case IDS_CHALLENGE_HEADING:
                return this.resources.getString(R.string.AUTHMAN_IDS_CHALLENGE_HEADING);
            case IDS_CANCEL_BUTTON_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL);
            case IDS_TRANSFER_SESSION_HEADING:
                return this.resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING);
            case IDS_TRANSFER_SINGLE_SESSION:
                return this.resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION);
            case IDS_TRANSFER_MULTIPLE_SESSIONS:
                return this.resources.getString(R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS);
            case IDS_TRANSFER_BUTTON_LABEL:
                return this.resources.getString(R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL);
        }
        // Reached by any Id constant without a case above, so the caller gets null instead of an
        // exception; a new Id needs both a new case and a new string resource.
        return null;
    }
}
