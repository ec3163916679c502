/*
 * Keeps final references to a response body stream and its header list, exactly as passed in, as
 * the base of response types such as AuthResponse.
 */
package app.auth;

import java.io.InputStream;
import java.util.ArrayList;

import app.cookie.ClonedHeader;

public class ResponseBase {
    private final ArrayList<ClonedHeader> headers;
    private final InputStream stream;

    public ResponseBase(InputStream stream, ArrayList<ClonedHeader> headers) {
        this.stream = stream;
        this.headers = headers;
    }

    public ArrayList<ClonedHeader> getHeaders() {
        return this.headers;
    }

    public InputStream getStream() {
        return this.stream;
    }
}
