package app.callback2;

/**
 * Logger of the browser screens: a debug line and an error line, each under a tag.
 */
public interface ILogger {
    void debug(String tag, String message);
    void error(String tag, String message);
}
