/*
 * One-method interface that receives a text message to log.
 */
package app.auth2;

public interface MessageSink {
    void log(String message);
}
