/*
 * Thin wrapper that sends NetworkServicesRequest objects through one OkHttpClient.
 */
package com.pelvaro.sdk.mamservices.model;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class NetworkServicesClient {
    private OkHttpClient okHttpClient;

    public NetworkServicesClient(OkHttpClient okHttpClient) {
        // A null client is replaced with a default OkHttpClient; setOkHttpClient does no such
        // replacement.
        this.okHttpClient = ((okHttpClient == null) ? new OkHttpClient() : okHttpClient);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Response getResponse(NetworkServicesRequest request) throws IOException {
        // Runs the call synchronously on the calling thread; the caller owns the returned Response
        // and must close it.
        return okHttpClient.newCall(request.getOkHttpRequest()).execute();
    }

    public void setOkHttpClient (OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }
}
