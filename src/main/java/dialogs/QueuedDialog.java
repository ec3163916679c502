package dialogs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A session dialog that DialogQueue holds until an activity can show it. Each dialog gets its own
 * id, the queue's key; the dismiss listeners of the subclasses set dismissed and showing.
 */
public abstract class QueuedDialog {
    private static final AtomicLong nextId = new AtomicLong();

    private final long id = nextId.incrementAndGet();
    private final Object lock = new Object();
    private final boolean blocking = false;
    private volatile boolean pending = true;
    private volatile boolean dismissPending = false;

    /** Set once the dialog has been dismissed; DialogActivity skips a queued dialog so marked. */
    public volatile boolean dismissed = false;
    protected volatile boolean showing = false;

    public long getId() {
        return id;
    }

    public boolean isShowing() {
        return showing;
    }

    /** False once the dialog has been handed to the queue. */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Marks a shown dialog that its session asked to close. */
    public void setDismissPending(boolean dismissPending) {
        this.dismissPending = dismissPending;
    }

    /** A blocking dialog's caller waits on getLock until it is dismissed; none blocks so far. */
    protected boolean isBlocking() {
        return blocking;
    }

    protected Object getLock() {
        return lock;
    }
}
