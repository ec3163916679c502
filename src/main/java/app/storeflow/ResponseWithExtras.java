/*
 * Response that also carries a request id fixed at construction, plus a message, a string map of
 * extras and a retry count set afterwards. Until their setters run, message and extras are null
 * and retryCount is zero; toString is inherited, so none of these fields appear in it.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

import java.util.Map;

public class ResponseWithExtras extends Response {
    private final String requestId;
    private String message;
    private Map<String, String> extras;
    private int retryCount;

    public ResponseWithExtras(final ResponseType responseType, final ErrorType errorType, final String userInput, final String requestId) {
        super(responseType, errorType, userInput);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setExtras(final Map<String, String> extras) {
        this.extras = extras;
    }

    public void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }
}
