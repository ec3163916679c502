package tunnel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The proxy's shared threads: the accept loop, the per-connection handlers and the stream copies
 * all run here at once, so the pool grows as they need. ProxyServer.stop shuts it down and the next
 * start initializes a new one.
 */
public final class ExecutorHolder {
    private static ExecutorService executor;

    private ExecutorHolder() {
    }

    public static synchronized void initialize() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static synchronized ExecutorService getExecutor() {
        initialize();
        return executor;
    }
}
