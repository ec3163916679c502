/*
 * Holds a response's message, success flag and payload, fixed at construction. Callers read the
 * success flag and the message through getters.
 */
package app.auth2;

public class ResponseInfo {
    private final String message;
    private final Object payload;
    private final boolean success;

    public ResponseInfo(String message, boolean success, Object payload, CancelToken cancelToken) {
        this.message = message;
        this.success = success;
        this.payload = payload;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }
}
