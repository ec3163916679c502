package executor;

/**
 * Runs work off the caller's thread, in the order it was submitted.
 */
public interface TaskExecutor {
    void submit(Runnable task);
}
