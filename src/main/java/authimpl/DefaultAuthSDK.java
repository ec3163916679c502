/*
 * Adapts the AuthSDK calls to one TokenProviderController created with each instance. Token
 * requests go through toTokenRequest, and the controller's token results come back through
 * toAuthResult. The asynchronous calls wrap the caller's AuthCallback so that it receives the
 * already converted AuthResult. The two synchronous token calls also turn any RuntimeException
 * from the conversion or the controller into an AuthenticationException. The store, SSO token,
 * logout and auth-type calls pass their arguments straight to the controller and return what it
 * returns.
 */
package authimpl;

import com.pelvaro.authmanagerlite.TokenProviderController;
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

import io.reactivex.Observable;

/**
 * The AuthSDK that initialize creates: every call goes to the auth manager's
 * TokenProviderController, and its token results are turned into AuthResults.
 */
public class DefaultAuthSDK extends AuthSDK {

    private final TokenProviderController controller = new TokenProviderController();

    /**
     * Copies the AuthRequest fields in the order the TokenRequestParams constructor takes them.
     * The request type is matched by enum constant name, so RequestType.valueOf throws
     * IllegalArgumentException for a name the auth manager's enum lacks. The sync methods wrap
     * that as an AuthenticationException; the async methods let it reach their caller.
     */
    static TokenRequestParams toTokenRequest(AuthRequest req) {
        return new TokenRequestParams(req.getEndpointURL(), req.getStoreURLString(),
                RequestType.valueOf(req.getRequestType().name()), req.getHeadersMap(), req.getBody(),
                req.getAuthChallengeHeaderString(), req.isUseLikelyToken(), req.getUserID(),
                req.isShowAuthPrompt());
    }

    /**
     * Tests the result subtypes in turn. Success yields only the token. FailureResponse yields the
     * response and its body. Cancelled and Failure yield an AuthenticationException around their
     * error. Anything else, including a null result (instanceof is false for null), becomes
     * FAILURE with an IllegalStateException "No token result", so callers always get an
     * AuthResult.
     */
    static AuthResult toAuthResult(Result<RequestTokenResponse> result) {
        if (result instanceof Result.Success) {
            RequestTokenResponse token = ((Result.Success<RequestTokenResponse>) result).getData();
            return new AuthResult(AuthResult.AuthResultStatus.SUCCESS, token.getToken(), null, null, null);
        }
        if (result instanceof Result.FailureResponse) {
            Result.FailureResponse failure = (Result.FailureResponse) result;
            return new AuthResult(AuthResult.AuthResultStatus.FAILURE_RESPONSE, null, failure.getResponse(),
                    failure.getResponseBody(), null);
        }
        if (result instanceof Result.Cancelled) {
            return new AuthResult(AuthResult.AuthResultStatus.CANCELLED, null, null, null,
                    new AuthenticationException(((Result.Cancelled) result).getError()));
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).getError()
                : new IllegalStateException("No token result");
        return new AuthResult(AuthResult.AuthResultStatus.FAILURE, null, null, null, new AuthenticationException(error));
    }

    /**
     * The conversion runs inside the lambda, so it happens on whatever thread the controller uses
     * to deliver the token result.
     */
    private static TokenResponseCallback toCallback(AuthCallback callback) {
        return responseValue -> callback.onAuthResult(toAuthResult(responseValue));
    }

    @Override
    public void setActiveStoreUrlImpl(String storeURL) {
        controller.setActiveStoreUrlAsync(storeURL);
    }

    /**
     * Only unchecked exceptions are caught, which covers a failed enum conversion in
     * toTokenRequest as well as errors thrown by the controller.
     */
    @Override
    public AuthResult getTokenSyncImpl(AuthRequest authRequest) throws AuthenticationException {
        try {
            return toAuthResult(controller.getTokenForRequestSync(toTokenRequest(authRequest)));
        } catch (RuntimeException e) {
            throw new AuthenticationException(e);
        }
    }

    @Override
    public boolean isAuthTypeSupportedImpl(String authType) {
        return controller.isAuthTypeSupported(authType);
    }

    @Override
    public String getSSOTokensImpl(String storeUrl) {
        return controller.getSSOTokens(storeUrl);
    }

    @Override
    public boolean setSSOTokensImpl(String tokenString) {
        return controller.setSSOTokens(tokenString);
    }

    /**
     * Same wrapping as getTokenSyncImpl; only the controller method differs, and it receives the
     * request with a sanitized auth challenge.
     */
    @Override
    public AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest) throws AuthenticationException {
        try {
            return toAuthResult(controller.getTokenForRequestWithSanitizedAuthChallengeSync(toTokenRequest(authRequest)));
        } catch (RuntimeException e) {
            throw new AuthenticationException(e);
        }
    }

    /**
     * Passes false as the last argument, where getTokenAsyncImpl passes true; this is the only
     * difference between the offline and normal async calls.
     */
    @Override
    public void getTokenOfflineAsyncImpl(AuthRequest req, AuthCallback callback) {
        controller.getTokenForRequestAsync(toTokenRequest(req), toCallback(callback), false);
    }

    @Override
    public void cleanDatabaseImpl() {
        controller.cleanDatabase();
    }

    @Override
    public String getAuthTypeForStoreUrlImpl(String storeUrl) {
        return controller.getAuthTypeForStoreUrl(storeUrl);
    }

    @Override
    public void getAuthTypeForStoreUrlAsyncImpl(String storeUrl, CtxStoreAuthTypeCallback callback) {
        controller.getAuthTypeForStoreUrlAsync(storeUrl, callback);
    }

    /**
     * Answers with whether the controller reports LLT as enabled and cached for this store URL.
     */
    @Override
    public boolean isAMLSupportedForStoreUrlImpl(String storeUrl) {
        return controller.isLLTEnabledAndCached(storeUrl);
    }

    @Override
    public void onAuthDomainChangedImpl(String endpoint) {
        controller.onAuthDomainChanged(endpoint);
    }

    @Override
    public void logoutImpl(String storeUrl) {
        controller.logout(storeUrl);
    }

    @Override
    public void offlineLogoutImpl(String storeUrl) {
        controller.offlineLogout(storeUrl);
    }

    @Override
    public void getTokenAsyncImpl(AuthRequest req, AuthCallback callback) {
        controller.getTokenForRequestAsync(toTokenRequest(req), toCallback(callback), true);
    }

    @Override
    public Observable<StoreInfo> getActiveStoreInfoImpl() {
        return controller.getActiveStoreInfo();
    }

    @Override
    public StoreInfo getActiveStoreInfoFromCWALegacyImpl() {
        return controller.getActiveStoreInfoFromCWALegacy();
    }

    @Override
    public void getActiveStoreUrlAsyncImpl(ActiveStoreCallback activeStoreCallback) {
        controller.getActiveStoreUrlAsync(activeStoreCallback);
    }

    @Override
    public String getActiveStoreUrlSyncImpl() {
        return controller.getActiveStoreUrlSync();
    }

    /**
     * Makes the same controller call as getAuthTypeForStoreUrlImpl, so both return the same string
     * for a given store URL.
     */
    @Override
    public String getAMLStoreTypeImpl(String storeUrl) {
        return controller.getAuthTypeForStoreUrl(storeUrl);
    }
}
