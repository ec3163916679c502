package app.session;

/**
 * A session that SessionManagerClient keeps track of while its process lives (see addListener).
 */
public interface SessionEventListener {
}
