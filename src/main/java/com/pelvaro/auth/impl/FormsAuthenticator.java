/*
 * Requests a token by forms logon. It posts the supplied login parameters as XML to the start URL,
 * with the context's headers and cookies, and hands the service's reply to CommonFormsAuth, which
 * carries out the form exchange. The final response is parsed into a TokenResult. The logon
 * callback hears onRetry at the start, onError on failure and onComplete in every case, and both
 * responses are released in the finally block.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * FormsAuthenticator implements FormsAuth authentication protocol.
 * Steps to authenticate with this protocol:
 * 1. make a request to the authentication service;
 * 2. interact with the form logon page and get a result.
 */
public class FormsAuthenticator implements AuthRequestFactory {

    /**
     * Supplies the logon callback, cancellation check, shared headers, cookies and HTTP execution
     * for each call.
     */
    private final InternalRequestParams m_context;
    /**
     * Passed on to CommonFormsAuth as its provider name.
     */
    private final String m_providerName;

    /**
     * A constructor.
     *
     * @param provider is a provider name
     * @param context  is a context parameters
     */
    FormsAuthenticator(String provider, InternalRequestParams context) {
        m_providerName = provider;
        m_context = context;
    }

    /**
     * @see AuthRequestFactory#create(AMUrl, AuthProtocol.AuthParams, AgSession)
     */
    @Override
    public AuthProtocol.TokenResult create(AMUrl startUrl, AuthProtocol.AuthParams suppliedLogin, AgSession gatewaySession)
            throws AuthManException {
        // Started before any work, so logDuration in the finally block also times failed attempts.
        OperationTimer timer = new OperationTimer("FormsAuthenticator::authenticate");
        AuthUtils.logTrace("FormsAuthenticator.authenticate");
        LogonCallback logonProgress = m_context.createLogonCallback();
        // Declared outside the try so the finally block can release whichever responses were
        // actually received; either stays null if its request never returned.
        HttpResponse serviceResponse = null, loginPageResponse = null;
        try {

            // Checked before any network traffic, so a cancelled logon sends nothing.
            m_context.checkCancelled();
            logonProgress.onRetry();
            HttpPost authRequest = new HttpPost(startUrl.getUri());
            authRequest.setHeader(new BasicHeader("Content-Type",
                    "application/vnd.citrix.requesttoken+xml"));
            authRequest.setHeader(new BasicHeader("Accept",
                    "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.requesttokenresponse+xml"));
            // Kept in a variable because the same list is handed to CommonFormsAuth, so the form
            // requests it sends carry the same headers.
            List<Header> requestHeaders = m_context.getAuthManContext().getHeaders();
            AuthHttpUtils.setHeaderList(authRequest, requestHeaders);

            authRequest.setHeader(AuthHttpUtils.createAcceptLanguageHeader());
            authRequest.setEntity(AuthHttpUtils.toXmlEntity(suppliedLogin));
            // Cookies are applied last, after the fixed and shared headers are set.
            AuthHttpUtils.setHeaders(m_context.getCookies(), authRequest);

            serviceResponse = HttpClientWrapper.executeWithProvider(m_context, authRequest,
                    AuthUtils.format("IOException during FormsAuthenticator.authenticate startUrl='%s'", startUrl));

            CommonFormsAuth auth = new CommonFormsAuth(m_providerName, m_context, logonProgress, requestHeaders);
            // The request-token response type is passed as the content type expected for the
            // result of the form exchange.
            loginPageResponse = auth.execute(startUrl, serviceResponse,
                    "application/vnd.citrix.requesttokenresponse+xml");
            AuthProtocol.TokenResult authResult =
                    AuthProtocol.TokenResult.fromDocument(XmlUtils.parseXmlResponse(loginPageResponse));
            return authResult;
        } catch (AuthManException ex) {
            // The original exception is rethrown with the start URL added, so callers keep its
            // error kind.
            ex.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
            logonProgress.onError(ex);
            throw ex;
        } catch (Throwable ex) {
            // Any other failure, including runtime errors, is wrapped as a system error so callers
            // only see AuthManException.
            AuthManException e = AuthManException.systemError(ex, "During FormsAuthenticator.authenticate");
            e.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
            logonProgress.onError(e);
            throw e;
        } finally {
            // Runs on success and failure alike, releasing the entities of both responses.
            AuthHttpUtils.consumeEntity(serviceResponse);
            AuthHttpUtils.consumeEntity(loginPageResponse);
            logonProgress.onComplete();
            timer.logDuration();
        }
    }
}
