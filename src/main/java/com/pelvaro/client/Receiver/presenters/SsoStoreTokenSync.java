/*
 * Copies auth data onto an aggregated storefront store and, when that store has a relay state,
 * fetches an extra token for it. syncSharefileStore is the main path: it fills the cache, version,
 * account and session fields from the auth repository, builds a URL carrying an ad parameter,
 * posts to it, then takes a token from either the auth SDK or the credential store and saves it as
 * the device id. syncSharefileTokensAsync runs the same path on the io scheduler and only logs the
 * outcome.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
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

import io.reactivex.disposables.Disposable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableObserver;

public class SsoStoreTokenSync {

    /**
     * Reads one byte at a time through a buffer until end of stream and decodes the result as
     * UTF-8; an IOException is logged and yields an empty string, so a caller cannot tell a
     * failure from empty input. The stream is left open for the caller to close.
     */
    static String readStreamToString(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int iRes;
        try {
            iRes = bufferedInputStream.read();
            while (iRes != -1) {
                byteArrayOutputStream.write((byte) iRes);
                iRes = bufferedInputStream.read();
            }

            return byteArrayOutputStream.toString("UTF-8");

        } catch (IOException ex) {
            String errNew = AppLog.getStackTrace(ex);
            AppLog.error("SetSSOStoreUtils", errNew);
        }

        return "";
    }


    /**
     * syncSharefileStore catches and logs failures inside its try block, so the declared Exception
     * mostly comes from the type checks before it.
     */
    private void syncSharefileTokens(String tag, Store store) throws Exception {

        syncSharefileStore(tag, store);
    }


    /**
     * Builds a POST to url with the common headers and an accept-all Accept header.
     */
    HttpPostRequest createTokenRequest(String url)
    {
        HttpPostRequest postRequest = new HttpPostRequest(url);
        HttpUtil.setCommonPostHeaders(postRequest);
        HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_ALL);
        return postRequest;
    }

    /**
     * The token source is chosen by store title: with AML enabled the auth SDK is asked, and any
     * exception leaves the empty string; otherwise the repository's credential secret for this URL
     * is returned, and its AuthManException propagates.
     */
    String fetchSfToken(Store store, String TAG, String  shareFileURLString) throws AuthManException {
        String sfToken = "";
        if(AuthManUtils.isAmlEnabledForStore(store.getTitle())) {
            try {
                sfToken  = fetchSfTokenFromAuthSdk(TAG, store, shareFileURLString);
            } catch (Exception e) {
                AppLog.error(TAG, "!@ exception getting  sf data from auth sdk with error " + AppLog.getStackTrace(e));
            }
        }else {
            sfToken = ServiceLocator.getAuthRepository().fetchCredentialSecret(store.getTitle(), shareFileURLString);
        }
        return sfToken;
    }

        /**
         * Sends a POST through the auth SDK for the store address and endpoint with an empty user
         * id; any status other than SUCCESS returns empty. A bad endpoint string makes new URL
         * throw MalformedURLException.
         */
        String fetchSfTokenFromAuthSdk(String TAG, Store store, String  shareFileURLString) throws Exception {
        String sfToken = "";
        AuthRequest.Builder authRequestBuilder = AuthRequest.builder();

        AuthRequest authRequest = authRequestBuilder
                .storeURLString(store.getAddress())
                .endpointURL(new URL(shareFileURLString))
                .requestType(AuthRequest.RequestType.POST)
                .userID("").build();
         AuthResult authResult = AuthSDK.getTokenSyncWithSanitizedAuthChallenge(authRequest);
        if (authResult.getStatus() == AuthResult.AuthResultStatus.SUCCESS) {
            AppLog.info(TAG, "!@ saving sf Token from auth sdk");
            sfToken = authResult.getToken().toString();
        }
        return sfToken;
    }


    String buildShareFileUrl(StoreFrontStore sfStore) throws Exception {
        AuthManService authManService = ServiceLocator.getAuthRepository();
        String returnUrl = sfStore.getServiceUrl().toExternalForm();
        if (returnUrl.indexOf('?') < 0) {
            returnUrl = returnUrl + "?ad=" + authManService.getStoredValue(sfStore.getTitle());
        } else {
            returnUrl = returnUrl + "&ad=" + authManService.getStoredValue(sfStore.getTitle());
        }

        return returnUrl;
    }

    /**
     * Mutates sfStore in place: the stored value for its title becomes the storefront version, a
     * JSON CredentialPair of friendly name, address and 1 becomes the account id, and the loaded
     * token data as JSON, or empty when none exists, becomes the session id.
     */
    void saveStoreTokens(StoreFrontStore sfStore) throws AuthManException {
        AuthManService authManService = ServiceLocator.getAuthRepository();
        sfStore.setCacheEnabled(true);
        sfStore.setStoreFrontVersion(authManService.getStoredValue(sfStore.getTitle()));//StoreFrontVersion

        Gson gson = new Gson();
        String secretPair = gson.toJson(new IStoreRepository.CredentialPair(sfStore.getFriendlyName(), sfStore.getAddress(), 1));
        sfStore.setAccountId(secretPair);

        TokenData tokenData = authManService.loadTokenData(sfStore.getTitle());
        String tokenStr = tokenData != null ? gson.toJson(tokenData) : "";
        sfStore.setSessionId(tokenStr);//TokenData
    }



    public void syncSharefileStore(String TAG, Store store) {
        // Only aggregated storefront stores are synced; others return at once.
        if (store.getStoreType() != Store.StoreType.CITRIX_STOREFRONT) {
            return;
        }
        StoreFrontStore sfStore = (StoreFrontStore) store;

        if (sfStore.isAggregated()==false) {
            return;
        }

        try {
            AMParams.AMLoginOptions loginOptions = new AMParams.AMLoginOptions();
            loginOptions.setStoreId(store.getTitle());

            IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
            storeRepository.hasStore(sfStore.getTitle());
            // Tokens are saved before the relay-state branch, so they are set even when no extra
            // token is fetched.
            saveStoreTokens(sfStore);

            // get sharefile tokens if relay state present
            if (sfStore.hasRelayState()) {

                AppLog.info(TAG, "Sharefile enabled store.");

                String shareFileURLString = buildShareFileUrl(sfStore);
                InputStream shareFileInputStream = null;
                try {

                    AuthManService authRepository = ServiceLocator.getAuthRepository();
                    HttpPostRequest postRequest = createTokenRequest(shareFileURLString);
                    shareFileInputStream = authRepository.fetchDataStream(loginOptions, postRequest);
                    // The response is drained before the token is fetched; the token itself comes
                    // from fetchSfToken.
                    readStreamToString(shareFileInputStream);
                    String sfToken = fetchSfToken(store, TAG, shareFileURLString);
                    sfStore.setDeviceId(sfToken);

                    AppLog.info(TAG, "Primary and Secondary Tokens retrieved");

                } catch (AMException e) {
                    // Only AMException is handled here; other exceptions reach the outer catch,
                    // and finally closes the stream in both cases.
                    AppLog.error(TAG, e.getType().toString());
                } finally {
                    // closes the stream
                    if (shareFileInputStream != null) {
                        AuthManUtils.closeQuietly(shareFileInputStream);
                    }
                }

            } else {
                AppLog.info(TAG, "Sharefile NOT enabled store.");
            }

            // Runs for stores with or without a relay state, after tokens are saved; any exception
            // in the try block is logged through toString and not rethrown.
            storeRepository.getStoreStatusCode(storeRepository.getStoredPassword(sfStore.getTitle()), sfStore);

        } catch (Exception e) {
            AppLog.error(TAG, e.toString());
        }

    }



    /**
     * Fire-and-forget: the work runs on the scheduler passed to subscribeOn(), and errors are only logged,
     * not returned to the caller.
     */
    public void syncSharefileTokensAsync(final String TAG, final Store store) {

        // onSubscribe ignores the Disposable, so the caller cannot cancel the work once it starts.
        Completable.fromAction(() -> {
            syncSharefileTokens(TAG, store);
         })
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onComplete() {
                        AppLog.info(TAG,"!@ onComplete...");
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.error(TAG, "!@ onError... "+ AppLog.getStackTrace(e));
                    }
                });


    }
}
