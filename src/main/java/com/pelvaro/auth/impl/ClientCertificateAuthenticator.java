package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.AuthParams;
import com.pelvaro.auth.impl.AuthProtocol.TokenResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Logs on with the client certificate alone: the request token is posted over the connection
 * that presents the store's certificate, and the token comes back at once.
 */
public class ClientCertificateAuthenticator implements AuthRequestFactory {
    private static final String TOKEN_CONTENT_TYPE = "application/vnd.citrix.requesttokenresponse+xml";
    private final InternalRequestParams context;

    public ClientCertificateAuthenticator(InternalRequestParams context) {
        this.context = context;
    }

    @Override
    public TokenResult create(AMUrl startUrl, AuthParams params, AgSession agSession) throws AuthManException {
        if (context.getKeyManager(startUrl) == null) {
            throw AuthManException.noKeyManagerForCertificateAuth();
        }
        HttpPost post = new HttpPost(startUrl.getUri());
        post.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
        post.setHeader(new BasicHeader("Accept", TOKEN_CONTENT_TYPE));
        AuthHttpUtils.setHeaderList(post, context.getAuthManContext().getHeaders());
        AuthHttpUtils.setHeaders(context.getCookies(), post);
        post.setEntity(AuthHttpUtils.toXmlEntity(params));
        HttpResponse response = null;
        try {
            response = HttpClientWrapper.executeWithProvider(context, post,
                    AuthUtils.format("IOException during certificate logon to '%s'", startUrl));
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK || !AuthHttpUtils.responseContentTypeMatches(response, TOKEN_CONTENT_TYPE)) {
                throw AuthManException.authServiceError("Certificate logon failed: status=%d contentType=%s",
                        status, AuthHttpUtils.getContentType(response));
            }
            return TokenResult.fromDocument(XmlUtils.parseXmlResponse(response));
        } finally {
            AuthHttpUtils.consumeEntity(response);
        }
    }
}
