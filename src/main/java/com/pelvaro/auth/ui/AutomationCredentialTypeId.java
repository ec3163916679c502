package com.pelvaro.auth.ui;

import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import app.auth2.AutomationIds;

/**
 * Maps generic forms credential type names to automation ids.
 */
public enum AutomationCredentialTypeId {
    UNKNOWN("Unknown", AutomationIds.credentialUnknown),
    NONE("none", AutomationIds.credentialNone),
    USERNAME("username", AutomationIds.credentialUsername),
    PASSWORD("password", AutomationIds.credentialPassword),
    NEW_PASSWORD("newpassword", AutomationIds.credentialNewPassword),
    PASSCODE("passcode", AutomationIds.credentialPasscode),
    DOMAIN("domain", AutomationIds.credentialDomain),
    REALM("realm", AutomationIds.credentialRealm),
    TEXT_CREDENTIAL("textcredential", AutomationIds.credentialText);


    public final int Id;
    public final String Name;

    AutomationCredentialTypeId(String name, int id) {
        this.Id = id;
        this.Name = name;
    }

    /**
     * Returns UNKNOWN when the requirement or its credential is null.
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
     * Returns UNKNOWN when nothing matches; null never matches.
     */
    public static AutomationCredentialTypeId fromName(String name) {
        for (AutomationCredentialTypeId a : values()) {
            if (app.logging.Name.equalsIgnoreCase(name))
                return a;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Readable label, so do not parse it back into a type.
        return "AutomationCredentialType (" + Name + " " + Id + ")";
    }
}
