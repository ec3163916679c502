/*
 * Pairs an HTTP response with an input stream so a caller gets both from one value. Only code in
 * this package can construct it.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ResponseData {
    HttpResponse response;
    InputStream stream;

    ResponseData(HttpResponse response, InputStream stream) {
        this.response = response;
        this.stream = stream;
    }

    public InputStream getInputStream() {
        return stream;
    }

    public HttpResponse getResponseData() {
        return response;
    }


}
