package app.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;

import app.auth.AuthHandler;
import app.cookie.HttpPostRequest;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Posts a request's body through the auth handler and hands back the answer's content, judged by
 * its status only; any AMException is logged and rethrown.
 */
public class BodyWriter {

    public InputStream execute(AuthHandler authHandler, AMParams.AMLoginOptions options,
                               HttpPostRequest request) throws AMException {
        HttpResponse response = AuthManUtils.executeRequest(authHandler, options, request,
                ErrorType.ERROR_AUTHMAN_UNKNOWN, ErrorType.ERROR_AUTHMAN_NETWORK_EXCEPTION);
        InputStream result = null;
        try {
            AuthManUtils.checkStatusReturningCode(response, null, ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION);
            result = AuthManUtils.getContentStream(response, ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION);
        } catch (AMException e) {
            AuthManUtils.logAndRethrowDetailed(options, request, response, e);
        }
        return result;
    }
}
