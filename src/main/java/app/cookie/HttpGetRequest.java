/*
 * Extends HttpGet with two additions: a per-request switch for following redirects, and a
 * multi-line toString for logging that shows the URI, every header and the request params.
 */
package app.cookie;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpParams;

/**
 * <p><b>An HTTP GET request.</b></p>
 *
 *
 */
public class HttpGetRequest extends HttpGet {
    public HttpGetRequest() {
        super();
    }

    /**
     * The flag is written into this request's own params, so it applies to this request only.
     */
    public void setRedirecting(final boolean enabled) {
        final HttpParams params = this.getParams();
        HttpClientParams.setRedirecting(params, enabled);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("CHttpGet{");
        buffer.append("uri:");
        // String.valueOf prints "null" when no URI is set, as after the no-argument constructor.
        buffer.append(String.valueOf(this.getURI()));
        buffer.append(" ,").append("\n");

        final Header[] headers = this.getAllHeaders();

        if (headers != null) {
            // Each header gets its own line, numbered from zero, for example
            // "Header[0]:Accept:gzip".
            for (int i = 0; i < headers.length; i++ ) {
                buffer.append("Header[");
                buffer.append(i);
                buffer.append("]:");
                buffer.append(headers[i].getName()).append(":").append(headers[i].getValue());
                buffer.append("\n");
            }
        }

        buffer.append(this.getParams().toString()).append('}');

        return buffer.toString();
    }

    public HttpGetRequest(final String uri) {
        super(uri);
    }

    public HttpGetRequest(final URI uri) {
        super(uri);
    }
}
