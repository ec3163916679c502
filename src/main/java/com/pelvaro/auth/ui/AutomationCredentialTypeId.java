/*
 * Maps a credential type name from a form requirement to a constant that carries a view resource
 * id, matching names case-insensitively and falling back to UNKNOWN.
 */
package com.pelvaro.auth.ui;

import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public enum AutomationCredentialTypeId {
    UNKNOWN("Unknown", R.id.credentialUnknown),
    NONE("none", R.id.credentialNone),
    USERNAME("username", R.id.credentialUsername),
    PASSWORD("password", R.id.credentialPassword),
    NEW_PASSWORD("newpassword", R.id.credentialNewPassword),
    PASSCODE("passcode", R.id.credentialPasscode),
    DOMAIN("domain", R.id.credentialDomain),
    REALM("realm", R.id.credentialRealm),
    TEXT_CREDENTIAL("textcredential", R.id.credentialText);


    public final int Id;
    public final String Name;

    AutomationCredentialTypeId(String name, int id) {
        this.Id = id;
        this.Name = name;
    }

    /**
     * A null requirement, a null credential or an unmatched type all give UNKNOWN.
     */
    public static AutomationCredentialTypeId fromRequirement(GenericFormsRequirement requirement) {
        if (requirement != null) {
            GenericFormsCredential credential = requirement.credential;
            if (credential != null) {
                return fromName(credential.type);
            }
        }

        return UNKNOWN;
    }

    /**
     * Linear scan over values(); equalsIgnoreCase means "Password" and "PASSWORD" both give
     * PASSWORD, while a null name matches nothing and gives UNKNOWN.
     */
    public static AutomationCredentialTypeId fromName(String name) {
        for (AutomationCredentialTypeId a : values()) {
            if (a.Name.equalsIgnoreCase(name))
                return a;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // For example, PASSWORD prints as "AutomationCredentialType (password " followed by its
        // resource id and ")".
        return "AutomationCredentialType (" + Name + " " + Id + ")";
    }
}
