/*
 * Logs AuthMan HTTP traffic through AuthUtils.
 */
package httpmonitor;

import com.pelvaro.auth.impl.AuthUtils;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Traces each AuthMan request and the status it got.
 */
public class HttpInterceptor {
    public static void beforeRequest(HttpRequest request) {
        AuthUtils.logFormattedInfo("HTTP %s", request.getRequestLine());
    }

    /**
     * Repeats the request line next to the status line, so each response line in the log stands on
     * its own.
     */
    public static void afterResponse(HttpRequest request, HttpResponse response) {
        AuthUtils.logFormattedInfo("HTTP %s -> %s", request.getRequestLine(), response.getStatusLine());
    }
}
