/*
 * Holds a response's type code, body stream and headers, and turns the body into a token string or
 * the headers into a name-to-value map.
 */
package app.auth;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cookie.ClonedHeader;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

public class AuthResponse extends ResponseBase {
    private final int type;
    private String token = null;

    public AuthResponse(int type, InputStream stream, ArrayList<ClonedHeader> headers) {
        super(stream, headers);
        this.type = type;
    }

    public String getToken() {
        // A token set through setToken wins over the stream; otherwise the stream is read as
        // UTF-8. In both cases the stream is then closed quietly, so a later call without a set
        // token reads from an already closed stream.
        if (getStream() != null || this.token != null) {
            String result = this.token == null ? AuthManUtils.readUtf8String(getStream()) : this.token;
            AuthManUtils.closeQuietly(getStream());
            return result;
        }
        return null;
    }

    public int getType() {
        return this.type;
    }

    public Map<String, String> getHeaderMap() {
        // Gives null rather than an empty map when there are no headers.
        if (getHeaders() == null || getHeaders().isEmpty()) {
            return null;
        }
        // Later headers with the same name overwrite earlier ones, so only the last value per name
        // is kept.
        Map<String, String> hashMap = new HashMap<>(getHeaders().size());
        for (ClonedHeader header : getHeaders()) {
            hashMap.put(header.getName(), header.getValue());
        }
        return hashMap;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
