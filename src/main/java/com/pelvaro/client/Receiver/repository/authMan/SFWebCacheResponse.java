/*
 * Wraps a response stream and its headers in the base response and tags it with one of four
 * outcomes, covering cache freshness and web authentication results.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import app.auth.ResponseBase;
import app.cookie.ClonedHeader;

import java.io.InputStream;
import java.util.ArrayList;

public class SFWebCacheResponse extends ResponseBase {

    public enum ResultType {
        NEW_DATA, NOT_MODIFIED, AUTH_SUCCESS, AUTH_FAILED;
    }

    private final ResultType resultType;

    public ResultType getResultType() {
        return resultType;
    }

    public SFWebCacheResponse(ResultType resultType, InputStream responseStream, ArrayList<ClonedHeader> headers) {
        super(responseStream, headers);
        this.resultType = resultType;
    }
}
