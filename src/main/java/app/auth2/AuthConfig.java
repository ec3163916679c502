/*
 * Checks and holds the settings used to build an auth manager: a required basic preference, plus
 * optional credential and label type arrays that are copied on the way in and read back through
 * getters.
 */
package app.auth2;

import com.pelvaro.auth.CitrixAGBasicPreference;

import java.util.Arrays;

public class AuthConfig {
    private CitrixAGBasicPreference preference;
    private String[] credentialTypes;
    private String[] labelTypes;

    /**
     * A null preference throws. A null array leaves its field null, but an empty array throws.
     * Credentials are checked first, so (pref, {}, {}) fails on credentialTypes before labelTypes
     * is looked at.
     */
    public AuthConfig(CitrixAGBasicPreference citrixAGBasicPreference, String[] credentialTypes, String[] labelTypes) {
        if (citrixAGBasicPreference != null) {
            this.preference = citrixAGBasicPreference;
            if (credentialTypes != null) {
                if (credentialTypes.length == 0) {
                    throw new IllegalArgumentException("credentialTypes contains no types");
                } else {
                    this.credentialTypes = Arrays.copyOf(credentialTypes, credentialTypes.length);
                }
            }
            if (labelTypes != null) {
                if (labelTypes.length == 0) {
                    throw new IllegalArgumentException("labelTypes contains no types");
                }
                this.labelTypes = Arrays.copyOf(labelTypes, labelTypes.length);
                return;
            }
            return;
        }
        throw new IllegalArgumentException("citrixAGBasicPreference");
    }

    public CitrixAGBasicPreference getPreference() {
        return this.preference;
    }

    public String[] getCredentialTypes() {
        return this.credentialTypes;
    }

    public String[] getLabelTypes() {
        return this.labelTypes;
    }
}
