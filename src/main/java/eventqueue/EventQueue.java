package eventqueue;

/**
 * Queues input events for the session, which dispatches them in order on its own thread.
 */
public interface EventQueue {
    void enqueue(Task task);

    /** One queued event; the result tells whether the driver took it. */
    interface Task {
        boolean dispatch();
    }
}
