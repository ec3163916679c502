/*
 * Performs one POST request to a token service and turns the response into one of a fixed set of
 * outcomes. A subclass writes the request body in prepareRequest, names the operation for logs and
 * errors, and overrides buildToken if it expects a token back. Before calling perform, the caller
 * sets the client provider, direct url, protection scope, and any authorization token, gateway
 * session and extra headers. performRequest builds and routes the request, runs it, then
 * classifies the reply and stores the parsed payload. Each result getter asserts that the recorded
 * Result matches its own kind, and perform always consumes the response entity afterwards.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;
import com.pelvaro.auth.impl.AuthProtocol.TokenResult;
import com.pelvaro.auth.impl.AuthProtocol.ChoiceList;
import com.pelvaro.auth.impl.AuthProtocol.DestroyResult;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

/**
 * Represents a single request made to the token service
 */
public abstract class TokenOperation {
    /**
     * Passed to HttpClientWrapper.executeWithProvider to run the request.
     */
    private RequestClientProvider context;
    /**
     * Kept in a field so the finally block in perform can consume its entity even when parsing
     * throws.
     */
    private HttpResponse response;
    private AMUrl directUrl;
    private TokenData authorizationToken;
    private ProtScope protScope;
    /**
     * Of this field and the three below, at most one is filled by a call to performRequest,
     * matching the Result it records.
     */
    private TokenData tokenResult = null;
    private ChoiceList choicesResult = null;
    private DestroyResult destroyResult = null;
    private AuthChallenge challengeResult = null;
    private AgSession agSession = null;
    private AMUrl requestUrl;
    private Map<String,String> headers = null;
    /**
     * Stays None unless a recognised status and content type pair arrives; performRequest throws
     * if it is still None at the end.
     */
    private TokenOperation.Result result = TokenOperation.Result.None;

    public enum Result {
        None,
        Challenge,
        Choices,
        Token,
        Destroyed,
        InvalidAgSession
    }

    private TokenOperation.Result performRequest() throws AuthManException {
        HttpPost httpPost = new HttpPost();
        // prepareRequest runs first, so the Authorization header set afterwards with setHeader
        // replaces any header of that name it added.
        prepareRequest(httpPost);
        if( authorizationToken!=null ) {
            // The header value is the scheme prefix followed by the raw token string from the
            // authorization token's value.
            String authHeader = "CitrixAuth "+ authorizationToken.getValue().getValue();
            httpPost.setHeader("Authorization", authHeader);
        }

        //Route the request through the AG
        if (null == agSession) {
            // With no gateway session, the request goes to the direct url unchanged.
            requestUrl = directUrl;
        } else {
            // Through a gateway, the url is translated and the session's proxy access headers are
            // attached as well.
            requestUrl = agSession.translateUrl(directUrl);
            AuthHttpUtils.setHeaderArray(httpPost, agSession.getProxyAccessHeaders());
        }

        // Extra caller headers are applied last, after the gateway headers.
        if( headers!=null ) {
            AuthHttpUtils.setHeaders(headers, httpPost);
        }

        // The request is sent to requestUrl, while the IO error message and the exception info
        // name the untranslated directUrl.
        httpPost.setURI(requestUrl.getUri());
        response = HttpClientWrapper.executeWithProvider(context, httpPost,
                                               AuthUtils.format("IOException during %s to url '%s'",
                                                             getOperationType(),directUrl));
        int httpStatusCode =  response.getStatusLine().getStatusCode();
        AuthUtils.logFormattedInfo("TokenOperation result was HTTP code %s", httpStatusCode);
        // The gateway check comes before the status switch, so a response the session judges
        // invalid yields InvalidAgSession even with status 200.
        if (AgSession.isInvalidSession(agSession, response)) {
            AuthUtils.logTrace("TokenOperation result indicates invalid session");
            result = TokenOperation.Result.InvalidAgSession;
        } else {
            switch( httpStatusCode ) {
                // A 300 counts only with the choices content type; with any other type, result
                // stays None and the final check throws.
                case HttpStatus.SC_MULTIPLE_CHOICES: // 300
                    if( AuthHttpUtils.responseContentTypeMatches(response, "application/vnd.citrix.requesttokenchoices+xml") ) {
                        result = TokenOperation.Result.Choices;
                        choicesResult = ChoiceList.parse(XmlUtils.parseXmlResponse(response));
                    }
                    break;
                case HttpStatus.SC_UNAUTHORIZED: // 401
                    // Every 401 is treated as a challenge, but it is a protocol error if no
                    // matching challenge header can be parsed.
                    result = TokenOperation.Result.Challenge;
                    challengeResult = AuthChallenge.parse(response.getAllHeaders(), directUrl);
                    if( challengeResult==null ) {
                        throw AuthManException.protocolError("TokenOperation - there was no Citrix Auth challenge header in the 401 response");
                    }
                    break;
                case HttpStatus.SC_OK: // 200
                    // A 200 with the token content type needs a protection scope, and it then goes
                    // to buildToken, which subclasses that expect tokens must override.
                    if( AuthHttpUtils.responseContentTypeMatches(response, "application/vnd.citrix.requesttokenresponse+xml") ) {
                        result = TokenOperation.Result.Token;
                        TokenResult authResult = TokenResult.fromDocument(XmlUtils.parseXmlResponse(response));
                        if( protScope==null ) {
                            throw  AuthManException.protocolError("An unexpected token response was received from the server");
                        }
                        tokenResult = buildToken(authResult, protScope);
                    } else if( AuthHttpUtils.responseContentTypeMatches(response, "application/vnd.citrix.destroytokenresponse+xml") ) {
                        result = TokenOperation.Result.Destroyed;
                        destroyResult = DestroyResult.parse(XmlUtils.parseXmlResponse(response));
                    }
                    break;
            }
        }
        // Any status not handled above ends here; for example, a 500 throws a protocol error
        // reporting status 500 and its content type.
        if( result ==TokenOperation.Result.None ) {
            throw AuthManException.protocolError("An unexpected server response was received status='%d' contentType='%s'",
                                        httpStatusCode, AuthHttpUtils.getContentType(response));
        } else {
            return result;
        }
    }

    /**
     * By default it rejects every token response as unexpected.
     */
    protected TokenData buildToken(TokenResult authResult, ProtScope protScope) throws
                                                                            AuthManException {

        throw AuthManException.protocolError(
            "An unexpected token response was received from the server");
    }

    protected TokenData getAuthorizationToken() {
        return authorizationToken;
    }

    AuthChallenge getChallengeResult() {
        AuthUtils.assertTrue(result==TokenOperation.Result.Challenge,
                         "TokenOperation.getChallengeResult called for different result type");
        return challengeResult;
    }

    ChoiceList getChoicesResult() {
        AuthUtils.assertTrue(result==TokenOperation.Result.Choices,
                         "TokenOperation.getChoicesResult called for different result type");
        return choicesResult;
    }

    DestroyResult getDestroyResult() {
        AuthUtils.assertTrue(result==TokenOperation.Result.Destroyed,
                         "TokenOperation.getDestroyResult called for different result type");
        return destroyResult;
    }

    /**
     * Used in log lines, in the IO error message and in exception info.
     */
    protected abstract String getOperationType();

    TokenData getTokenResult() {
        AuthUtils.assertTrue(result==TokenOperation.Result.Token,
                         "TokenOperation.getTokenResult called for different result type");
        return tokenResult;
    }

    protected abstract void prepareRequest(HttpPost httpPost) throws AuthManException;

    /**
     * An AuthManException gains the operation type, direct url and authorization token before it
     * is rethrown. Other exceptions pass through unchanged, and the finally block runs in every
     * case.
     */
    TokenOperation.Result perform() throws AuthManException {
        AuthUtils.logFormattedInfo("TokenOperation.perform started for operation %s",
                                 getOperationType());
        try {
            return performRequest();
        } catch(AuthManException ex) {
            ex.addInfo("During TokenOperation.perform type='%s' directUrl='%s' authorization='%s'",
                       getOperationType(),directUrl,authorizationToken);
            throw ex;
        } finally {
            AuthUtils.logTrace( "TokenOperation.perform in finally" );
            AuthHttpUtils.consumeEntity(response);
        }
    }

    void setAgSession(AgSession session) {
        AuthUtils.logFormattedWarning("TokenOperation.setAgSession agSession=(%s)", session);
        agSession = session;
    }

    void setAuthorizationToken(TokenData token) {
        AuthUtils.logFormattedInfo("TokenOperation.setAuthorizationToken authorizationToken=(%s)",
                                 token);
        // Rejects a token that fails isValid, for example one without a token family, before it
        // can be stored.
        AuthUtils.assertTrue(token.isValid(), "Authorization token not valid");
        authorizationToken = token;
    }

    // Sets the url to access directly, before any gateway url translation.
    protected void setDirectUrl(AMUrl url) {
        directUrl = url;
    }

    void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }

    void setContext(RequestClientProvider context) {
        this.context = context;
    }

    /**
     * Needed before perform if a token response is expected, since a 200 token reply with no scope
     * throws.
     */
    void setProtScope(ProtScope scope) {
        protScope = scope;
    }
}
