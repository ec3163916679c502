/*
 * An HttpPost built from a string or a URI, whose toString shows the URI, one indexed header per
 * line and the params. The request entity is not included in this text.
 */
package app.cookie;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;

/**
 * <p><b>A standard request for URL "POST" method.</b></p>
 *
 *
 */
public class HttpPostRequest extends HttpPost {

    public HttpPostRequest(final String uri) {
        // HttpPost parses the string as a URI and throws IllegalArgumentException when it is
        // malformed.
        super(uri);
    }

    public HttpPostRequest(final URI uri) {
        super(uri);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("CHttpPost{");
        buffer.append("uri:");
        buffer.append(this.getURI().toString());
        buffer.append(" ,").append("\n");

        final Header[] headers = this.getAllHeaders();

        // Header indexes follow the order in which headers were added, starting at 0.
        if (headers != null) {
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
}
