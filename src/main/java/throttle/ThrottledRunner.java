package throttle;

import android.os.Handler;

import com.pelvaro.hdx.client.util.BoolSupplier;

/**
 * Hands tasks on to a target throttler at most once every delay milliseconds while the condition
 * holds: a task posted meanwhile replaces the one waiting, so only the latest is handed on. While
 * the condition is false tasks are handed on at once.
 */
public class ThrottledRunner implements Throttler {
    private final Throttler target;
    private final Handler handler;
    private final long delay;
    private final BoolSupplier condition;
    private final Runnable flush = this::flush;
    private Task waiting;

    public ThrottledRunner(Throttler target, Handler handler, long delay, BoolSupplier condition) {
        this.target = target;
        this.handler = handler;
        this.delay = delay;
        this.condition = condition;
    }

    @Override
    public void post(Task task) {
        if (!condition.getAsBoolean()) {
            target.post(task);
            return;
        }
        synchronized (this) {
            boolean scheduled = waiting != null;
            waiting = task;
            if (scheduled) {
                return;
            }
        }
        handler.postDelayed(flush, delay);
    }

    private void flush() {
        Task task;
        synchronized (this) {
            task = waiting;
            waiting = null;
        }
        if (task != null) {
            target.post(task);
        }
    }
}
