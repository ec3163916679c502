/*
 * Builds the store flow's connection requests and the ordered queue of detection steps they carry.
 * createHandlerQueue returns the steps in insertion order. The cloud store detector comes first,
 * but only when its feature flag is on. Gateway, StoreFront and Pna detection follow, and then the
 * secondary and primary URL builders. createConnection pairs such a queue with the user's input
 * and remember choice; the certificate variant carries store parameters instead of a queue.
 */
package com.pelvaro.client.Receiver.injection;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCase;

import app.detect.CloudStoreDetector;
import app.detect.GatewayDetector;
import app.detect.PnaDetector;
import app.detect.PrimaryUrlBuilder;
import app.detect.SecondaryUrlBuilder;
import app.detect.StoreFrontDetector;

import app.featureflag.FeatureFlags;

import app.storeflow.CredentialRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

public class ClientFactory {

    public static UrlRequest createConnection(
            CredentialRequest credentialRequest,
            URL primary,
            Queue<UseCase> handlers) {
        // Copies the user input and the remember flag out of the credential request; the last
        // constructor argument is passed as null.
        return new UrlRequest(
                primary,
                credentialRequest.getUserInput(),
                credentialRequest.isRemembered(),
                handlers,
                null);
    }

    public static UrlRequest createConnectionWithCertificate(URL primary,
                                                             StoreParamsResponse storeParamsResponse,
                                                             String certLabel,
                                                             boolean isGateway) {
        // Certificate variant: carries the store parameters, the certificate label and the gateway
        // flag in place of a handler queue.
        return new UrlRequest(primary,
                storeParamsResponse, isGateway, certLabel);
    }

    public static LoginParamsResponse createRequestHandler(StoreParamsResponse storeParamsResponse) {
        return new LoginParamsResponse(storeParamsResponse);
    }

    public static Queue<UseCase> createHandlerQueue() {
        // A new queue is made on every call, so two callers never share one.
        Queue<UseCase> handlerQueue = new ArrayDeque<>();
        // The flag is looked up with the global store GUID string resource as its second argument.
        // For example, when the flag is off, the queue holds five handlers, with GatewayDetector
        // at its head.
        final boolean cloudStoreDetection = FeatureFlags.getInstance().isFeatureEnabled(
                R.string.rfandroid_4322_ColudStoreDetection, CitrixApplication.getApplication().getContext().getString(R.string.globalstoreguid));
        if (cloudStoreDetection) {
            handlerQueue.add(new CloudStoreDetector());
        }
        handlerQueue.add(new GatewayDetector());
        handlerQueue.add(new StoreFrontDetector());
        handlerQueue.add(new PnaDetector());
        handlerQueue.add(new SecondaryUrlBuilder());
        handlerQueue.add(new PrimaryUrlBuilder());

        return handlerQueue;
    }
}
