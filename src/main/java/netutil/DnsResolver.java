package netutil;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Resolves a host name within a time limit; null when it does not resolve in time.
 */
public class DnsResolver {
    public InetAddress resolve(final String host, long timeoutMs) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<InetAddress> lookup = executor.submit(() -> InetAddress.getByName(host));
            return lookup.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        } finally {
            executor.shutdownNow();
        }
    }
}
