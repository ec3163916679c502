/*
 * Drives a multi-step forms logon in which each round checks for cancellation and then classifies
 * the server's latest response. A 200 of the expected type ends the loop. A form is parsed, its
 * result decides whether to continue, the callback supplies credentials, and they are posted to
 * the form's action URL. Any other response is a protocol error. One GenericFormsHandler follows
 * the whole conversation, and formUrl carries each action URL forward as the base for parsing the
 * next form. The password flag is set only on success.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

import app.auth2.GenericFormsConfig;

/**
 * The forms conversation of a logon: while the server answers with a form, the user is asked
 * for the fields the form names and they are posted to the form's PostBack, until the server
 * answers with the document the logon is for.
 */
public class CommonFormsAuth {
    /**
     * Content type of a form page; post offers it in Accept alongside the caller's expected type.
     */
    private static final String FORM_CONTENT_TYPE = "application/vnd.citrix.authenticateresponse-1+xml";
    /**
     * Caps the number of rounds, so a server that keeps returning forms ends in the "too many
     * forms" error after 20.
     */
    private static final int MAX_FORMS = 20;

    private final String providerName;
    private final InternalRequestParams context;
    private final LogonCallback logonProgress;
    private final List<Header> requestHeaders;
    /**
     * Written only when the expected response arrives, so it stays false after any failed or
     * cancelled logon.
     */
    private boolean passwordPosted = false;

    public CommonFormsAuth(String providerName, InternalRequestParams context, LogonCallback logonProgress,
                           List<Header> requestHeaders) {
        this.providerName = providerName;
        this.context = context;
        this.logonProgress = logonProgress;
        this.requestHeaders = requestHeaders;
    }

    /**
     * Runs the conversation from the server's first answer; returns the answer of the expected
     * content type, unread.
     */
    public HttpResponse execute(AMUrl startUrl, HttpResponse response, String expectedContentType) throws AuthManException {
        // One handler for every round, so hasPassword at the end covers all the forms posted.
        GenericFormsHandler formFlow = new GenericFormsHandler(logonProgress);
        // The first form is parsed relative to the start URL; later forms use the action URL of
        // the previous one.
        AMUrl formUrl = startUrl;
        for (int count = 0; count < MAX_FORMS; count++) {
            // Checked at the top of each round, so a cancel that lands between two forms stops the
            // logon before the next prompt.
            context.checkCancelled();
            int status = response.getStatusLine().getStatusCode();
            // The final document is returned unread; consuming its entity is the caller's job.
            if (status == HttpStatus.SC_OK && AuthHttpUtils.responseContentTypeMatches(response, expectedContentType)) {
                passwordPosted = formFlow.hasPassword();
                if (passwordPosted) {
                    formFlow.submitCredentials();
                }
                return response;
            }
            // Anything that is neither the expected document nor a 200 form ends the logon; the
            // entity is released before the exception is thrown.
            if (status != HttpStatus.SC_OK || !AuthHttpUtils.responseContentTypeMatches(response, FORM_CONTENT_TYPE)) {
                AuthHttpUtils.consumeEntity(response);
                throw AuthManException.protocolError("%s logon: unexpected server response status='%d' contentType='%s'",
                        providerName, status, AuthHttpUtils.getContentType(response));
            }
            ChimeraForm form = ChimeraForm.fromResponse(formUrl, response);
            // The parsed form holds all the data needed from here, so the response is released at
            // once.
            AuthHttpUtils.consumeEntity(response);
            switch (form.getResult()) {
                // These two results mean the server wants more input, so the loop goes on to
                // prompt the user; every other result ends the logon.
                case more_info:
                case update_credentials:
                    break;
                case cancelled:
                    throw AuthManException.cancelledByUser(providerName + " logon was cancelled");
                case fail:
                    throw AuthManException.authServiceError("%s logon failed: %s", providerName, form.getMessage());
                default:
                    throw AuthManException.protocolError("%s logon: unexpected form result '%s'", providerName,
                            form.getForm().getResult());
            }
            formFlow.processForm(form);
            CredentialMap credentials = logonProgress.buildCredentialMap(
                    new GenericFormsConfig(form.getRequirements(), form.getForm().getTitle(), true));
            formFlow.onFormPosted(form, credentials);
            String state = form.getStateValue();
            // The form's state value is added only when it is non-empty and the callback did not
            // already supply a StateContext.
            if (state != null && !state.isEmpty() && !credentials.hasKey("StateContext")) {
                credentials.setValue("StateContext", state);
            }
            response = post(form.getActionUrl(), credentials, expectedContentType);
            // Updated after the post so that the answer to this post is parsed against the URL it
            // came from.
            formUrl = form.getActionUrl();
        }
        throw AuthManException.protocolError("%s logon: too many forms", providerName);
    }

    /** Whether the logon posted a password (a gateway session then holds one for single sign-on). */
    public boolean isAgForms() {
        return passwordPosted;
    }

    /**
     * Headers are added in this order: the caller's list, an Accept covering both the form and the
     * final type, Accept-Language, then cookies; the credentials form the body.
     */
    private HttpResponse post(AMUrl actionUrl, CredentialMap credentials, String expectedContentType) throws AuthManException {
        HttpPost post = new HttpPost(actionUrl.getUri());
        AuthHttpUtils.setHeaderList(post, requestHeaders);
        post.setHeader(new BasicHeader("Accept", FORM_CONTENT_TYPE + ", " + expectedContentType));
        post.setHeader(AuthHttpUtils.createAcceptLanguageHeader());
        AuthHttpUtils.setHeaders(context.getCookies(), post);
        post.setEntity(credentials.toFormEntity());
        return HttpClientWrapper.executeWithProvider(context, post,
                AuthUtils.format("IOException during %s logon post to '%s'", providerName, actionUrl));
    }
}
