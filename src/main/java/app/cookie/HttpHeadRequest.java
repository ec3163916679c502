/*
 * An HttpHead built from a URI, whose toString shows the same layout as the GET request: the URI,
 * one indexed header per line, then the params.
 */
package app.cookie;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpHead;

/**
 * <p><b>A standard request for URL "HEAD" method.</b></p>
 *
 *
 */
public class HttpHeadRequest extends HttpHead {
    public HttpHeadRequest(final URI uri) {
        super(uri);
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("CHttpGet{");
        buffer.append("uri:");
        buffer.append(this.getURI().toString());
        buffer.append(" ,").append("\n");

        // With no headers the array is empty, and the output holds only the URI and params.
        final Header[] headers = this.getAllHeaders();

        if (headers != null) {
            for (int i = 0; i < headers.length; i++ ) {
                buffer.append("Header[");
                buffer.append(i);
                buffer.append("]:");
                buffer.append(headers[i].getName()).append(":").append(headers[i].getValue());
                buffer.append("\n");
            }
        }

        // The params object's own toString closes the text, followed by the closing brace.
        buffer.append(this.getParams().toString()).append('}');

        return buffer.toString();
    }
}
