/*
 * Forwards every LogonCallback call to a wrapped callback and checks what comes back.
 * promptCredential rejects a null answer, and buildCredentialMap first collects the editable input
 * and button ids from the form, calls the delegate between guard.enter and guard.exit, then
 * compares the returned keys with those ids. Unrequested credentials are logged and removed,
 * missing inputs fail, and a form with buttons must get exactly one of them back.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import app.auth2.GenericFormsConfig;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps a LogonCallback and checks the credentials it returns against the form.
 */
public class FulfillmentGuardedDelegate implements LogonCallback {

    /**
     * Entered just before and exited just after the delegate builds the credential map.
     */
    private final FulfillmentGuard guard = new FulfillmentGuard();
    private final LogonCallback delegate;

    public FulfillmentGuardedDelegate(LogonCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Always throws; the declared return type lets callers write throw systemError(...) so that
     * statement ends the branch in Java's flow analysis.
     */
    private AuthManException systemError(String message) throws AuthManException {
        throw AuthManException.systemError(message);
    }

    @Override
    public void onCancel() {
        delegate.onCancel();
    }

    @Override
    public String promptCredential(String type, String context, String prompt) throws AuthManException {
        String result = delegate.promptCredential(type, context, prompt);

        if (result == null){
            throw systemError("fulfillWebViewRequirement returned a null value!");
        }

        return  result;
    }

    @Override
    public void onError(final AuthManException e) {
        delegate.onError(e);
    }

    @Override
    public void onComplete() {
        delegate.onComplete();
    }

    @Override
    public CredentialMap buildCredentialMap(final GenericFormsConfig requirements) throws AuthManException {
        // extract the set of input credential and button ids from the form
        GenericFormsRequirement[] requirementsArray = requirements.getRequirements();
        Set<String> inputIds = new HashSet<String>();
        Set<String> buttonIds = new HashSet<String>();
        for (GenericFormsRequirement requirement: requirementsArray) {
            GenericFormsCredential credential = requirement.credential;
            // Requirements with an empty id or marked read-only are not expected back from the
            // delegate.
            if (TextUtils.isEmpty(credential.id) || requirement.isReadOnly()) continue;
            // Web view credentials count as inputs whatever their input object is.
            if (credential instanceof GenericFormsWebViewCredential) {
                inputIds.add(credential.id);
                continue;
            }
            GenericFormsInput input = requirement.input;
            if (input != null) {
                // special case - button input
                if (GenericFormsButtonInput.class.equals(input.getClass())) {
                    buttonIds.add(credential.id);
                } else {
                    inputIds.add(credential.id);
                }
            }
        }
        guard.enter();
        CredentialMap credentials = delegate.buildCredentialMap(requirements);
        guard.exit();
        if (credentials == null) {
            throw systemError("fulfillAuthRequirements returned a null credentials map");
        }
        // Iterates over a copy of the keys because unwanted ids are removed from credentials
        // inside the loop.
        Set<String> credentialIds = new HashSet<String>(credentials.getKeys());
        Set<String> submittedButtonIds = new HashSet<String>();
        // Example: form inputs user and pass, buttons ok and cancel; a reply of user, pass, ok and
        // extra drops extra with a log line, empties inputIds and records one button, so the map
        // is returned.
        for (String id: credentialIds) {
            if (inputIds.contains(id)) {
                inputIds.remove(id);
            } else if (buttonIds.contains(id)){
                submittedButtonIds.add(id);
            } else {
                AuthUtils.logFormattedError("The fulfiller sent an unwanted credential with id %s", id);
                credentials.removeKey(id);
            }
        }
        // Any id left here was requested but not returned; this check runs before the button
        // count.
        if (inputIds.isEmpty() == false) {
            throw systemError("fulfillAuthRequirements did not return all the expected credentials. Missing: " + AuthUtils.joinWithComma(inputIds));
        }
        // if the form has buttons, exactly one must be submitted
        if (buttonIds.size() > 0 && submittedButtonIds.size() != 1) {
            StringBuilder error = new StringBuilder();
            error.append("Button ids in form: (");
            for (String id: buttonIds) {
                error.append(id).append(" ");
            }
            error.append(") ");
            error.append("Button ids submitted: (");
            for (String id: submittedButtonIds) {
                error.append(id).append(" ");
            }
            throw systemError("fulfillAuthRequirements did not return the right number of button Ids: " + error.append(")").toString());
        }
        return credentials;
    }

    @Override
    public void setCredential(String id, String credentialText) {
        delegate.setCredential(id, credentialText);
    }

    @Override
    public void onRetry(){
       delegate.onRetry();
    }
}
