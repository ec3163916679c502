package com.pelvaro.mvpn.mitm2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools of daemon threads for the proxy, so that open client connections never keep the process
 * alive.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    public static ExecutorService newThreadPool(int size) {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, "mitm-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
