/*
 * Checks whether a Web Interface server answers at a URL by sending a prepared GET through an
 * AuthHandler and reading the status and Location header. A 200, or a 302 to one of two
 * silent-detection pages, counts as found at the request's own URL. A 301 with a Location reports
 * the new URL as moved, and other answers are turned into protocol errors and AMException. Once
 * the status has been read, a finally block consumes the response entity whether detection returns
 * or throws.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.WebInterfaceInfo;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import app.auth.AuthHandler;

import java.net.URI;
import java.net.URL;

import app.cookie.HttpGetRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class WebInterfaceApi {
    /**
     * Casts the request to HttpGet, so the HttpGetRequest passed in must be one at runtime. The
     * found URL is the request's own URI.
     */
    private WebInterfaceInfo buildFoundInfo(HttpGetRequest httpRequest) {
        HttpGet getRequest = (HttpGet) httpRequest;
        URI uri = getRequest.getURI();
        URL gatewayUrl = UrlUtils.toUrl(uri.toString());

        return new WebInterfaceInfo(gatewayUrl,
                WebInterfaceInfo.ResponseType.FOUND);
    }

    public WebInterfaceInfo detectWIServer(AuthHandler amProvider,
                                           AMParams.AMLoginOptions authLoginOptions, HttpGetRequest httpRequest) throws AMException {
        HttpResponse response = AuthManUtils.executeRequest(amProvider, authLoginOptions, httpRequest, ErrorType.ERROR_WI_CREATE_REQUEST_AUTHMAN_EXCEPTION, ErrorType.ERROR_WI_EXECUTE_REQUEST_AUTHMAN_EXCEPTION);

        final int status = response.getStatusLine().getStatusCode();
        try {
            // A 200 needs no header checks and goes straight to the FOUND result built from the
            // request URL.
            if (status != HttpStatus.SC_OK) {
                try {
                    if (status == HttpStatus.SC_MOVED_PERMANENTLY) {
                        // Moved Permanently - redirection, this is a target URL
                        Header locationHeader = response
                                .getFirstHeader("Location");

                        // A 301 with no Location header is a protocol error. With one, the header
                        // value becomes the reported URL.
                        if (locationHeader != null) {
                            URL gatewayUrl = UrlUtils
                                    .toUrl(locationHeader.getValue());
                            return new WebInterfaceInfo(gatewayUrl,
                                    WebInterfaceInfo.ResponseType.URL_MOVED_PERM);
                        }
                        AuthManUtils.throwProtocolError("No location header for redirection perm", status);
                    }

                    if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
                        // Moved Temporarily - redirection
                        Header locationHeader = response
                                .getFirstHeader("Location");

                        if (locationHeader != null) {
                            String targetUrl = locationHeader.getValue();

                            // Matching ignores case but needs the exact relative path. For
                            // example, "/citrix/xenapp/auth/silentdetection.aspx" matches, while
                            // an absolute URL to the same page does not.
                            if (targetUrl
                                    .equalsIgnoreCase("/Citrix/XenApp/auth/silentDetection.aspx")
                                    || targetUrl
                                    .equalsIgnoreCase("/Citrix/DesktopWeb/auth/silentDetection.aspx")) {
                                // Redirected to the silent detection page
                                // - WI Server is there.
                                return buildFoundInfo(httpRequest);
                            }
                            // Redirected to something else - stop the
                            // detection at this point.
                            String errorMsg = "redirect URL is not for WI Server:" + targetUrl;
                            AuthManUtils.throwProtocolError(errorMsg, status);
                        } else {
                            AuthManUtils.throwProtocolError("No location header for redirection temp", status);
                        }
                    }
                } catch (AuthManException e) {
                    // Protocol errors raised while handling a 301 or 302 are reported as
                    // ERROR_WI_RESPONSE_PROTOCOL_ERROR.
                    AppLog.error("WebInterfaceApi",
                            AppLog.getStackTrace(e));
                    throw new AMException(ErrorType.ERROR_WI_RESPONSE_PROTOCOL_ERROR, e);
                }
                // This call sits outside the inner try, so an AuthManException raised here is
                // caught by the outer handler as ERROR_WI_RESPONSE_UNEXPECTED rather than as a
                // protocol error. A 404 response, for example, takes this route.
                AuthManUtils.throwProtocolError("Unexpected Status", status);
            }
            return buildFoundInfo(httpRequest);
        } catch (AuthManException e) {
            AppLog.error("WebInterfaceApi",
                    AppLog.getStackTrace(e));
            throw new AMException(ErrorType.ERROR_WI_RESPONSE_UNEXPECTED, e);
        } finally {
            // clean up the connection resources
            AuthHttpUtils.consumeEntity(response);
        }
    }

}
