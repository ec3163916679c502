package throttle;

/**
 * Takes tasks to run later, on its own terms (a thread, a delay).
 */
public interface Throttler {
    void post(Task task);

    /** A unit of work; the result tells whether it did anything. */
    interface Task {
        boolean run();
    }
}
