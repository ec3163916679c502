/*
 * A single query that code polls to learn whether its work should stop.
 */
package app.auth2;

public interface CancelToken {
    boolean isCancelled();
}
