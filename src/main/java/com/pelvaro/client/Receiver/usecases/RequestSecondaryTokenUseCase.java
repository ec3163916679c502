/*
 * Obtains a secondary token for a workspace-enabled StoreFront store and stores it on the store as
 * its device id. executeUseCase resolves the store id, falling back to the active user name, then
 * rejects missing, non-StoreFront or non-aggregated stores with SECONDARY_TOKEN_REQUEST_FAILED. It
 * refreshes the store's version, account id and session id from AuthManService. For stores with
 * relay state, it posts to the service URL and takes the token from the auth service or from
 * AuthSDK, depending on whether AML is enabled. Finally it reloads the session id and asks the
 * repository for the store status or index.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.google.gson.Gson;

import app.cookie.HttpPostRequest;
import app.storeflow.ResponseWithErrorOnly;
import app.storeflow.UserInputRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Requests a secondary token for a workspace enabled StoreFront store and saves it with the store.
 */
public class RequestSecondaryTokenUseCase extends UseCase<UserInputRequest, ResponseWithErrorOnly> {

    /**
     * Reads the stream byte by byte to its end and decodes the bytes as UTF-8. On an IOException
     * it logs the trace and returns the empty string, even if some bytes were read. The stream is
     * not closed here; executeUseCase closes it.
     */
    private String readStream(InputStream stream) {
        BufferedInputStream bis = new BufferedInputStream(stream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String result = "";
        int nextByte = 0;
        try {
            nextByte = bis.read();
            while (nextByte != -1) {
                byte b = (byte) nextByte;
                buf.write(b);
                nextByte = bis.read();
            }
            result = buf.toString("UTF-8");

        } catch (IOException e) {
            AppLog.error("RequestSecondaryToken", AppLog.getStackTrace(e));
        }
        return result;

    }

    private void notifyFailure() {
        final ResponseWithErrorOnly response = new ResponseWithErrorOnly(ResponseType.SECONDARY_TOKEN_REQUEST_FAILED, null);
        getUseCaseCallback().onError(response);
    }

    /**
     * Reports that the secondary token request has finished.
     */
    private void notifySuccess() {
        final ResponseWithErrorOnly response = new ResponseWithErrorOnly(ResponseType.SECONDARY_TOKEN_REQUEST_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * Failures before the token request report an error. Once the request starts, exceptions are
     * only logged, and success is reported unless no secondary token was obtained.
     */
    @Override
    protected void executeUseCase() {
        String userInput = getRequest().getUserInput();
        IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
        // Null, empty and "-1" all select the active user name instead of an explicit store id;
        // the null test comes first so the string calls never see null.
        if ((userInput == null) || (userInput.isEmpty() || userInput.equalsIgnoreCase("-1"))) {
            AppLog.info("RequestSecondaryToken", "We treat storeid empty or null or -1 to mean ActiveStore.");
            userInput = storeRepository.getActiveUserName();
            if (userInput == null) {
                AppLog.info("RequestSecondaryToken", "Request For Secondary Token can't work if storeid not found in repository.");
                notifyFailure();
                return;
            }
        }
        // Every check up to the try block reports failure and returns before any store field is
        // changed.
        IStoreRepository.StoreInput record = storeRepository.getStoreInput(userInput);
        if (record == null) {
            AppLog.info("RequestSecondaryToken", "Request For Secondary Token can't work if storeid not found in repository.");
            notifyFailure();
            return;
        }

        Store preferredStore = record.getStore();
        if (preferredStore.getStoreType() != Store.StoreType.CITRIX_STOREFRONT) {
            AppLog.info("RequestSecondaryToken", "Request For Secondary Token for non Store Front store.");
            notifyFailure();
            return;
        }
        // The cast relies on the CITRIX_STOREFRONT check above, and only aggregated stores get
        // past the next check.
        StoreFrontStore sfStore = (StoreFrontStore) preferredStore;
        if (!sfStore.isAggregated()) {
            AppLog.info("RequestSecondaryToken", "Request For Secondary Token for non Workspace Enabled Store.");
            notifyFailure();
            return;

        }
        AuthManService auth = ServiceLocator.getAuthRepository();

        InputStream is = null;
        // Set only when the relay-state branch finishes without a token; stores without relay
        // state never set it, so for them the use case reports success.
        boolean tokenMissing = false;

        try {
            // The store's version, account id and session id are all rewritten from the auth
            // service before any token is fetched.
            AMParams.AMLoginOptions params = new AMParams.AMLoginOptions();
            params.setStoreId(sfStore.getTitle());
            storeRepository.hasStore(sfStore.getTitle());
            sfStore.setCacheEnabled(true);
            String value = auth.getStoredValue(sfStore.getTitle());
            sfStore.setStoreFrontVersion(value);

            Gson gson = new Gson();
            IStoreRepository.CredentialPair creds = new IStoreRepository.CredentialPair(sfStore.getFriendlyName(), sfStore.getAddress(), 1);
            // The credential pair of friendly name, address and 1 is stored on the store in its
            // JSON form.
            sfStore.setAccountId(gson.toJson(creds));
            Object data = auth.loadTokenData(sfStore.getTitle());
            String sessionId = gson.toJson(data);
            sfStore.setSessionId(sessionId);
            if ( sfStore.hasRelayState() ){

                AppLog.info("RequestSecondaryToken", "Sharefile enabled store.");
                String url = sfStore.getServiceUrl().toExternalForm();
                int pos = url.indexOf('?');
                // The stored value is added as the ad query parameter, with ? when the URL has no
                // query and & otherwise: for example a/b becomes a/b?ad=V, while a/b?x=1 becomes
                // a/b?x=1&ad=V.
                if (pos < 0) {
                    url = url + "?ad=" + auth.getStoredValue(sfStore.getTitle());
                }
                else
                    url = url + "&ad=" + auth.getStoredValue(sfStore.getTitle());
                HttpPostRequest postRequest = new HttpPostRequest(url);
                HttpUtil.setCommonPostHeaders(postRequest);
                HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_ALL);

                try {
                    String tokenvalue = null;
                    is = auth.fetchDataStream(params, postRequest);
                    // The response body is read to its end before the token is requested.
                    readStream(is);
                    // Without AML the token is the credential secret fetched for this URL; with
                    // AML it comes from AuthSDK.
                    if (AuthManUtils.isAmlEnabledForStore(sfStore.getTitle()) == false) {
                        String secret = auth.fetchCredentialSecret(sfStore.getTitle(), url);
                        tokenvalue = secret;
                    } else  {
                        try {
                            AuthRequest request = AuthRequest.builder().endpointURL(new URL(url))
                                    .requestType(AuthRequest.RequestType.POST)
                                    .storeURLString(sfStore.getAddress())
                                    .userID("")
                                    .build();

                            AuthResult authResult = AuthSDK.getTokenSyncWithSanitizedAuthChallenge(request);

                            // Only a SUCCESS status yields a token; any other status, or an
                            // exception logged below, leaves tokenvalue null, which marks the
                            // token as missing.
                            if (authResult.getStatus() == AuthResult.AuthResultStatus.SUCCESS) {
                                AppLog.info("RequestSecondaryToken", "!@ saving sf Token from aml  ");
                                tokenvalue = authResult.getToken().toString();
                            }


                        } catch (Exception e) {

                            AppLog.info("RequestSecondaryToken", "!@ exception getting  sf data from aml " + e);

                        }

                    }
                    // The device id is set only when a token was obtained, so an earlier value is
                    // kept otherwise.
                    if (tokenvalue != null) {
                        sfStore.setDeviceId(tokenvalue);
                        AppLog.info("RequestSecondaryToken", "Refreshed Secondary Token succeeded.");
                    } else {
                        tokenMissing = true;
                        AppLog.info("RequestSecondaryToken", "Refreshed Secondary Token failed.");
                    }
                } catch (AMException e) {
                    // An AMException skips the token check, so tokenMissing stays false and the
                    // use case still reports success.
                    AppLog.error("RequestSecondaryToken", AppLog.getStackTrace(e));
                }
                // Closed here whether the inner block finished or threw AMException.
                if (is != null) {
                    AuthManUtils.closeQuietly(is);
                }


            }
            else {
                AppLog.info("RequestSecondaryToken", "Sharefile NOT enabled store.");
            }


            // The session id is read from the auth service again after the token step and replaces
            // the value set before it.
            String sessionId2 = gson.toJson(auth.loadTokenData(sfStore.getTitle()));
            sfStore.setSessionId(sessionId2);

            // Both calls pass the stored password for the store's title; which one runs depends
            // only on whether the store already has a document.
            if ( sfStore.hasStoreDocument() ) {

                storeRepository.getStoreStatusCode(storeRepository.getStoredPassword(sfStore.getTitle()), sfStore);
            } else {

                storeRepository.getStoreIndex(storeRepository.getStoredPassword(sfStore.getTitle()), sfStore);
            }

        } catch (Exception e) {
            // Any other exception from the try block is only logged; tokenMissing keeps the value
            // it had, so an exception thrown before the token step still ends in success.
            AppLog.error("RequestSecondaryToken", e.toString());
        }
        if (tokenMissing) {
            notifyFailure();
        } else {
            notifySuccess();
        }


    }

    @Override
    public String toString() {
        // Returns a short fixed label rather than the class name.
        return "RequestSecondaryToken";
    }
}
