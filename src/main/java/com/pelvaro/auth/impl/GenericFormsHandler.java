/*
 * Tracks the username and password a user posts through generic forms and decides which fields of
 * later forms may be filled automatically. onFormPosted records credentials, processForm inspects
 * the next form, and submitCredentials passes the stored pair to the LogonCallback. When a
 * password seems rejected or is being changed, the callback's onCancel is invoked at most once per
 * handler.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public class GenericFormsHandler {
    private String username;
    private String password;
    /**
     * Set on the first notifyCredentialsNeeded call and never cleared; once set, password fields
     * stop being auto-fulfilled.
     */
    private boolean passwordPosted = false;
    private LogonCallback listener;

    GenericFormsHandler(LogonCallback listener) {
        this.listener = listener;
    }

    public boolean hasPassword() {
        return this.password != null;
    }

    public String getUsername() {
        return this.username;
    }

    public void submitCredentials() {
        this.listener.setCredential(username, password);
    }

    public void onFormPosted(ChimeraForm form, CredentialMap credentials) {
        this.storeCredentials(form, credentials);
    }

    public void processForm(ChimeraForm form) {
        this.checkForBadPassword(form);
        this.applyAutoFulfill(form);
    }

    /**
     * A more-info form that again asks for a password, after one was stored, is taken as a
     * rejected password.
     */
    private void checkForBadPassword(ChimeraForm form) {
        String formType = form.getForm().getResult();
        if (!"more-info".equals(formType)) {
            return;
        }

        if (this.password == null) {
            return;
        }

        /* if the form contains one having a "password" credential, then it is a bad password, right? */
        boolean hasPassword = false;
        for (GenericFormsRequirement requirement : form.getForm().getRequirements()) {
            if ("password".equals(requirement.credential.type)) {
                hasPassword = true;
                break;
            }
        }

        if (hasPassword) {
            AuthUtils.logTrace("The posted password was bad");
            notifyCredentialsNeeded();
        }
    }

    /**
     * Read-only fields are never auto-fulfilled and username fields always are. Password fields
     * are auto-fulfilled only on a more-info form before passwordPosted, and buttons only when the
     * form has exactly one; a form with two buttons auto-fills neither.
     */
    private void applyAutoFulfill(ChimeraForm form) {
        int buttonCount = 0;
        for (GenericFormsRequirement requirement : form.getForm().getRequirements()) {
            if (requirement.input instanceof GenericFormsButtonInput) {
                ++buttonCount;
            }
        }

        for (GenericFormsRequirement requirement : form.getForm().getRequirements()) {
            requirement.m_AutoFulfill = false;
            if (requirement.isReadOnly()) {
                continue;
            }

            String type = requirement.credential.type;
            if ("username".equals(type)) {
                requirement.m_AutoFulfill = true;
            } else if ("password".equals(type)) {
                requirement.m_AutoFulfill = "more-info".equals(form.getForm().getResult()) && !this.passwordPosted;
            } else if (requirement.input instanceof GenericFormsButtonInput) {
                requirement.m_AutoFulfill = (buttonCount == 1);
            }
        }
    }

    /**
     * Copies each value whose credential id is non-empty, whose field is not read-only and whose
     * value the map holds. A newpassword replaces any password and blocks later password fields,
     * then triggers notifyCredentialsNeeded. A password field before it is still overwritten.
     */
    private void storeCredentials(ChimeraForm form, CredentialMap credentials) {
        boolean grabPassword = true;

        for (GenericFormsRequirement requirement : form.getForm().getRequirements()) {
            GenericFormsCredential credential = requirement.credential;
            if (TextUtils.isEmpty(credential.id) || requirement.isReadOnly()) {
                continue;
            }

            String value = credentials.findSingleValue(credential.id);
            if (value == null) {
                continue;
            }

            String type = credential.type;
            if ("username".equals(type)) {
                this.username = value;
            } else if ("password".equals(type)) {
                if (grabPassword) {
                    this.password = value;
                }
            } else if ("newpassword".equals(type)) {
                this.password = value;
                grabPassword = false;                                        /* the new password is kept over any old one */
            }
        }

        if (!grabPassword) {
            AuthUtils.logTrace("The password is being updated");
            notifyCredentialsNeeded();
        }
    }

    private void notifyCredentialsNeeded() {
        if (!this.passwordPosted) {
            this.passwordPosted = true;
            this.listener.onCancel();
        }
    }
}
