/*
 * Unchecked exception that carries a message, a cause, or both, passing each straight to
 * RuntimeException.
 */
package com.pelvaro.sdk.logging.exception;

public class LoggingException extends RuntimeException {
    public LoggingException(String message) {
        super(message);
    }
    public LoggingException(String message, Throwable e) {
        super(message, e);
    }
    public LoggingException(Throwable e){
        super(e);
    }
}
