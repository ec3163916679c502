/*
 * Opens a network connection to a host, either directly or through layered proxies (SSL, CGP),
 * carried over TCP or UDT. A ProxyChain describes the route: its first layer holds the base
 * proxies that open the real socket, and later layers wrap that socket one proxy at a time. When
 * parallel connect is allowed, connect races a UDT task against a delayed TCP task and stacks the
 * chain that matches the winning transport. When it is not allowed, connect rebuilds a chain on
 * each attempt and keeps retrying while the FallbackTrigger says so. Static state is shared by
 * every caller: lastConnectedSocket records the last fully connected socket, and defaultRetryDelay
 * feeds the UDT retry loop.
 */
package com.pelvaro.hdx.client.io.net.ip;

import app.cgp.CgpSocket2;
import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.CGPProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.io.net.ip.proxy.RetryException;
import com.pelvaro.hdx.client.io.net.ip.proxy.SslProxy;
import com.pelvaro.hdx.client.io.net.ip.udt.UDTSocket;
import com.pelvaro.hdx.client.util.Marker;
import com.pelvaro.hdx.client.util.ValueSupplier;
import com.pelvaro.udtlibrary.UDT_JNI;
import app.cas.events.CasEventHandler;
import app.logging2.Logger2;
import android.util.Pair;
import timeouts.TimeoutSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Holds only static members, so every connection attempt in the process shares lastConnectedSocket
 * and defaultRetryDelay.
 */
public final class SocketFactory {

    /**
     * Supplier that yields no proxy. It is handed to ProxyFinder for chains built by the CGP
     * proxy's own suppliers, in place of a CGP proxy supplier.
     */
    private final static ValueSupplier<AbstractProxy> noProxySupplier = SocketFactory::noProxy;
    /**
     * Written by connectProxyChain after each successful connect. Later successes overwrite it.
     */
    protected static Socket lastConnectedSocket;
    /**
     * 30 * 1000 = 30 000 ms. Replaces the background connect interval as the UDT retry pause when
     * BaiduHelper.isInternalNormal64Flavor() is true.
     */
    private static long defaultRetryDelay = 30*1000;

    /**
     * Decides between the parallel and fallback paths and returns the fully stacked socket. useUDT
     * is read before either path runs, so it must be non-null.
     */
    public static Socket connect(String host, int i, ProxySettings config, CgpEventListener listener, FallbackTrigger useUDT, ThrowingSupplier<UDT_JNI, IOException> udtSupplier, boolean multipleConnectionAttempt) throws IOException {
        ProxyChain proxychain, udtChain;
        // Final destination of the whole chain. Each proxy stack ends by connecting to this host
        // and port.
        HostPort hstPrt = new HostPort(host, i, false);
        String nextHost = config.getCgpAddress().host;

        // CGP needs permitCgp plus either a security ticket or a non-empty CGP host (see
        // isCGPEnabled).
        boolean isCGPEnabled = isCGPEnabled(config, nextHost);

        boolean isSSLEnabled = config.getConfig().isEnabled();
        boolean isParallelConnectAllowed = isParallelConnectAllowed(config, isCGPEnabled, useUDT);
        Logger2.debug("Network", "isParallelConnectAllowed:" + isParallelConnectAllowed);

        // Null when CGP is disabled, so createProxyChain then adds no CGP layer. Each get() builds
        // a new CGPProxy, which gives the two chains below separate proxies.
        ValueSupplier<AbstractProxy> proxySupplier = createCgpProxySupplier(host, i, listener, isSSLEnabled, isCGPEnabled, config, udtSupplier, useUDT, nextHost, isParallelConnectAllowed);

        if (isParallelConnectAllowed) {
            // TCP chain. useUDT is false and no trigger is passed, so resolveUseUdt yields false
            // and ProxyFinder builds the full chain.
            proxychain = createProxyChain(host, i, listener, false, isSSLEnabled, isCGPEnabled, config, udtSupplier, null, proxySupplier, true);
            // UDT chain. useUDT is true, so only the base layer plus a {CGP proxy, null} layer is
            // built.
            udtChain = createProxyChain(host, i, listener, true, isSSLEnabled, isCGPEnabled, config, udtSupplier, null, proxySupplier, false);
            // Host the TCP task targets. Example: SSL disabled and CGP host "*" resolves to the
            // original host.
            String nxtHst = resolveHost(isSSLEnabled, nextHost, config, host);
            HostPort nextHstPrt = new HostPort(nxtHst, config.getCgpAddress().port);
            final Pair<Socket, CompletableFuture<Socket>> res = connectParallel(proxychain, udtChain, hstPrt, listener, true, nextHstPrt, config);
            final Socket socket = res.first;
            boolean isUdtSocket = socket instanceof UDTSocket;
            // The layers stacked next must match the transport of the winning base socket, so the
            // UDT chain is chosen when UDT won.
            proxychain = isUdtSocket ? udtChain : proxychain;
            Logger2.debug("Network", "is UDP socket:" + isUdtSocket);
            Logger2.debug("Network", "SocketFactory baseSocket tcp/udp socket is ready. Connecting CGP now");
            // Base socket creation is finished; this only stacks the remaining proxies (CGP, SSL,
            // ...) on top of it.
            final Socket v = connectProxyChain(socket, hstPrt, proxychain, listener);
            Logger2.debug("Network", "SocketFactory baseSocket  final result: " + socket);
            // res.second is non-null only when TCP won. The socket then receives the UDT task that
            // keeps running in the background.
            if (v instanceof CgpSocket2 && res.second != null) {
                Logger2.debug("Network", "SocketFactory baseSocket  UDTSocket future is set bcz tcpSocket is returned");
                ((CgpSocket2) v).setUdpFuture(res.second);
            }
            return v;
        } else {
            // fallback approach
            Logger2.debug("Network", "Fallback approach:");
            // Each pass builds a fresh chain with the trigger as fallback, so UDT versus TCP is
            // re-read from useUDT on every attempt.
            while (true) {
                try {
                    final Socket socket = connectChain(hstPrt, createProxyChain(host, i, listener, false, isSSLEnabled, isCGPEnabled, config, udtSupplier, useUDT, proxySupplier, false), listener);
                    // A successful connect counts the trigger down by one; the base proxies count
                    // it up by one on each failure.
                    useUDT.countdown(-1L);
                    return socket;
                } catch (IOException ioex) {
                    Logger2.warn("Network", "Received IOEx: " + ioex.getLocalizedMessage());
                    // With a single attempt requested, the first failure is final.
                    if (!multipleConnectionAttempt) {
                        throw ioex;
                    }
                    // Retry continues with the trigger's current value. Once it reads false, one
                    // more attempt still runs, and that attempt's failure is rethrown.
                    multipleConnectionAttempt = useUDT.getAsBoolean();
                }
            }
        }
    }

    /**
     * Returns the winning base socket paired with a background UDT future. The future is null when
     * UDT won.
     */
    public static Pair<Socket, CompletableFuture<Socket>> connectParallel(final ProxyChain tcpChain, final ProxyChain udtChain, final HostPort hstPrt, CgpEventListener listener, boolean flag, HostPort nextHstPrt, ProxySettings settings) throws IOException {
        boolean useReconnectDelay;
        // useReconnectDelay chooses the "reconnect" timeouts (third and fourth) over the first and
        // second. It is true only when no next host is given. connect always passes one.
        if (nextHstPrt == null) {
            useReconnectDelay = true;
        } else {
            useReconnectDelay = false;
        }
        // First UDT try is a single attempt (isMultipleAttempt false) with no earlier future to
        // reuse.
        final CompletableFuture<Socket> udpFtr = createUdtSocketFuture(hstPrt, udtChain, listener, false, settings, useReconnectDelay, null);
        // The TCP task sleeps getTcpDelay before connecting, which gives UDT a head start.
        final CompletableFuture<Socket> tcpFtr = createTcpSocketFuture(hstPrt, tcpChain, listener, settings, useReconnectDelay, nextHstPrt);
        // Completes with whichever task finishes first, even when that task's result is null.
        final CompletableFuture<Object> anyFtr = CompletableFuture.anyOf(udpFtr, tcpFtr);
        // Both tasks catch their own failures and return null, so a null result here means that
        // transport failed. firstAvailableSocket then waits for the other task.
        final CompletableFuture<Socket> socketFtr = firstAvailableSocket(anyFtr, tcpFtr, udpFtr);
        Logger2.debug("Network", "SocketFactory baseSocket waiting for final result ");
        Socket soc = null;
        try {
            // Blocks the calling thread until one task has produced a socket or both have failed.
            soc = socketFtr.get();
            // Both transports failed, or waiting was interrupted inside firstAvailableSocket.
            if (soc == null) {
                throw new IOException("Parallel thread could not create any UDT/TCP Socket");
            }
        } catch (ExecutionException ex) {
            throw new IOException("Parallel thread could not create any UDT/TCP Socket");
        } catch (InterruptedException ex) {
            throw new IOException("Parallel thread could not create any UDT/TCP Socket");
        }
        // A UDT win discards the TCP task's result. Any TCP socket that task builds is closed.
        if (soc instanceof UDTSocket) {
            Logger2.debug("Network", "SocketFactory baseSocket finally got UDT Socket ");
            tcpFtr.thenAccept(tcpSoc -> closeQuietly(tcpSoc));
            return new Pair<Socket, CompletableFuture<Socket>>(soc, null);
        }
        Logger2.debug("Network", "SocketFactory baseSocket finally got TCP Socket ");
        // A TCP win keeps UDT going as a multi-attempt task. That task first waits for udpFtr and
        // reuses its socket if the first try succeeds late; otherwise it retries with the UDT
        // chain.
        return new Pair<Socket, CompletableFuture<Socket>>(soc, SocketFactory.createUdtSocketFuture(hstPrt, udtChain, listener, true, settings, useReconnectDelay, udpFtr));
    }

    /**
     * Stacks every proxy after the base proxy onto socket and returns the outermost socket. The
     * opening log reads the combination's length, so the chain must have a current combination on
     * entry.
     */
    public static Socket connectProxyChain(Socket socket, HostPort destination, ProxyChain chain, final CgpEventListener listener) throws IOException {
        Logger2.debug("Network", "SocketFactory.newMakeSocket() called with proxychain len:" + chain.currentCombination().length);
        IOException ioe = null;
        AbstractProxy[] currentProxy;
        // One pass per combination the chain offers. The loop ends when the chain reports no
        // combination left.
        while ((currentProxy = chain.currentCombination()) != null) {
            if (listener != null) {
                // Clears the reliability state before each pass.
                listener.reliabilitySet(null);
            }
            int proxyNo = 0;
            // Skips leading null slots to reach the base proxy. Its socket was already built, so
            // it is not connected again here.
            while (proxyNo < currentProxy.length && currentProxy[proxyNo] == null) {
                proxyNo++;
            }
            try {
                // Moves past the base proxy to the next non-null slot. Example: [base, null, cgp]
                // gives proxyNo 2.
                do {
                    proxyNo++;
                } while (proxyNo < currentProxy.length && currentProxy[proxyNo] == null);
                Logger2.debug("Network", "currentProxyNo:" + proxyNo);
                int nextProxyNo = proxyNo;
                while (nextProxyNo < currentProxy.length) {
                    final AbstractProxy thisProxy = currentProxy[nextProxyNo];
                    Logger2.debug("Network", "is currentProxy CGP:" + (thisProxy instanceof CGPProxy));
                    Logger2.debug("Network", "is currentProxy SSL:" + (thisProxy instanceof SslProxy));
                    // Default hop target is the proxy's own endpoint, used when the following
                    // proxy has no endpoint.
                    HostPort nextHostPort = thisProxy.endpoint;
                    // Finds the next non-null proxy. Each proxy connects toward that proxy's
                    // endpoint, or toward the destination when none follows. Example: [base, ssl,
                    // cgp] makes ssl connect to cgp's endpoint and cgp connect to the destination.
                    do {
                        nextProxyNo++;
                    } while (nextProxyNo < currentProxy.length && currentProxy[nextProxyNo] == null);
                    Logger2.debug("Network", "checking next proxy availablity");
                    if (nextProxyNo < currentProxy.length) {
                        Logger2.debug("Network", "next proxy is available");
                        AbstractProxy nextProxy = currentProxy[nextProxyNo];
                        if (nextProxy.endpoint != null) {
                            Logger2.debug("Network", "updating hst prt");
                            nextHostPort = nextProxy.endpoint;
                        }
                    } else {
                        Logger2.debug("Network", "next proxy is not available");
                        nextHostPort = destination;
                    }
                    Logger2.debug("SocketFactory", "Connecting proxy " + thisProxy.toString() + " to " + nextHostPort);
                    try {
                        Logger2.debug("Network", "Calling currentProxy.connect(), currentProxy = " + thisProxy);
                        // Each proxy wraps the socket returned by the one before it.
                        socket = thisProxy.connect(socket, nextHostPort, listener);
                    } catch (ProxyException pex) {
                        Logger2.warn("Network", "Proxy Failed, ex = " + pex.getMessage());
                        Logger2.warn("Network", "skipping proxy and rethrowing exception ");
                        // Moves the chain at the index just past the first stacked proxy, then
                        // rethrows so the outer handler records the failure.
                        proxyNo++;
                        chain.advance(proxyNo);
                        throw pex;
                    }
                }
                if (listener != null) {
                    listener.connectSuccess();
                }
                if (socket != null) {
                    // Recorded only when a non-null socket emerges after every proxy has
                    // connected.
                    lastConnectedSocket = socket;
                }
                Logger2.debug("Network", "All proxies connected");
                return socket;
            } catch (RetryException ex) {
            } catch (IOException e) {
                // Kept so the last failure can be rethrown once the chain is exhausted.
                ioe = e;
                Logger2.warn("Network", "Received Exception  in parent catch");
                if (listener != null) {
                    listener.connectFailed();
                }
                Logger2.debug("Network", "Closing base socket");
                // A Marker exception ends retries at once: the socket is closed and the error
                // rethrown, without trying further combinations.
                if (ioe instanceof Marker) {
                    closeQuietly(socket);
                    throw ioe;
                }
            }
        }
        Logger2.debug("Network", "lastIOException = " + ioe);
        // Every combination failed. The base socket is closed and the last error rethrown, or a
        // generic one if none was recorded.
        closeQuietly(socket);
        throw ioe == null ? new IOException("Proxy chain creation failed to generate a base socket") : ioe;
    }

    /**
     * Builds only the base socket, using the first non-null proxy of the current combination.
     * Returns null when that proxy signals final failure or a retry, or when there is no
     * combination.
     */
    protected static Socket createBaseSocket(HostPort destination, ProxyChain chain, final CgpEventListener listener) throws IOException {
        Logger2.debug("Network", "SocketFactory.createBaseSocket() called with proxychain len:" + chain.currentCombination().length);
        final AbstractProxy[] currentProxy = chain.currentCombination();
        Socket socket = null;
        if (currentProxy != null) {
            if (listener != null) {
                listener.reliabilitySet(null);
            }
            int proxyNo = 0;
            while (proxyNo < currentProxy.length && currentProxy[proxyNo] == null) {
                proxyNo++;
            }
            try {
                // The first non-null slot holds a base proxy, such as the pair from
                // createBaseProxies.
                final AbstractProxy baseSocketProxy = currentProxy[proxyNo];
                do {
                    proxyNo++;
                } while (proxyNo < currentProxy.length && currentProxy[proxyNo] == null);
                Logger2.debug("Network", " proxyNo < proxies.length:" + proxyNo + "<" + currentProxy.length + " so using:" + (proxyNo < currentProxy.length));
                HostPort baseHstPrt;
                // The base socket must reach the next proxy's endpoint; it connects to the
                // destination only when no proxy follows.
                if (proxyNo < currentProxy.length) {
                    baseHstPrt = currentProxy[proxyNo].endpoint;
                } else {
                    baseHstPrt = destination;
                }
                Logger2.debug("Network", " now baseHstPrt:" + baseHstPrt + " whereas targetHstPrt:" + destination);
                try {
                    Logger2.debug("Network", "Calling baseSocketProxy.connect()");
                    // A null socket is passed because base proxies open the first connection
                    // themselves.
                    socket = baseSocketProxy.connect(null, baseHstPrt, listener);
                    if (socket instanceof UDTSocket) {
                        Logger2.debug("Network", "baseSocketProxy.connect() returned UDTSocket");
                    } else {
                        Logger2.debug("Network", "baseSocketProxy.connect() returned TCPSocket");
                    }
                } catch (FinalBaseSocketException fex) {
                    Logger2.warn("Network", "FinalBaseSocketException");
                } catch (BaseSocketException bse) {
                    Logger2.warn("Network", "BaseSocketException");
                    Logger2.info("SocketFactory", bse.getCause().getMessage() == null ? "" : bse.getCause().getMessage());
                    // Advances the chain past the failed base proxy, so the next call reaches the
                    // terminal proxy or another choice. Then unwraps and throws the real
                    // IOException.
                    chain.advance(proxyNo);
                    throw bse.getCause();
                }
            } catch (RetryException ex) {
            }
        }
        return socket;
    }

    /**
     * A trigger, when present, overrides the fixed flag and is read afresh on every call.
     */
    private static boolean resolveUseUdt(boolean useUDT, FallbackTrigger useUDTFallback) {
        return (useUDTFallback != null) ? useUDTFallback.getAsBoolean() : useUDT;
    }

    /**
     * The base layer is always added first. UDT gets a short chain with an optional CGP layer, and
     * TCP gets whatever ProxyFinder builds on top of the base layer.
     */
    protected static ProxyChain createProxyChain(String host, int port, CgpEventListener listener, boolean useUDT, boolean isSSLEnabled, boolean isCGPEnabled, ProxySettings config, ThrowingSupplier<UDT_JNI, IOException> udtSupplier, FallbackTrigger useUDTFallback, ValueSupplier<AbstractProxy> proxySupplier, boolean parallel) {
        ProxyChain chain = new ProxyChain().addLayer(createBaseProxies(useUDT, isSSLEnabled, isCGPEnabled, config, udtSupplier, useUDTFallback));
        if (resolveUseUdt(useUDT, useUDTFallback)) {
            Logger2.info("SocketFactory", " SocketFactory Creating initial short ProxyChain for UDT");
            if (proxySupplier != null) {
                // Second choice null lets index walks treat this layer as empty if the chain
                // selects it.
                chain.addLayer(new AbstractProxy[]{proxySupplier.get(), null});
            }
        } else {
            Logger2.info("SocketFactory", "Creating initial full ProxyChain for TCP");
            // ProxyFinder receives the base chain and the CGP supplier; the chain it returns
            // replaces the local one.
            chain = ProxyFinder.findProxy(config, host, port, listener, chain, proxySupplier);
        }
        return chain;
    }

    /**
     * Opens a connection to one resolved address. UDT obtains its native handle from udtSupplier,
     * whose IOException propagates; otherwise a plain TCP Socket connects at construction.
     */
    protected static Socket createSocket(HostPort endpoint, CgpEventListener listener, boolean isCgp, boolean useSsl, boolean useUDT, ThrowingSupplier<UDT_JNI, IOException> udtSupplier, InetAddress add) throws IOException {
        return useUDT ? new UDTSocket(udtSupplier.getOrThrow(), add, endpoint.port, useSsl) : new Socket(add, endpoint.port);
    }

    /**
     * Base layer choices: the first opens a real socket, and the second only reports that every
     * attempt failed.
     */
    private static AbstractProxy[] createBaseProxies(final boolean useUDT, final boolean useSsl, final boolean useCgp, final ProxySettings config, final ThrowingSupplier<UDT_JNI, IOException> udtSupplier, final FallbackTrigger useUDTFallback) {
        return new AbstractProxy[]{new AbstractProxy(null) {

            @Override
            public Socket connect(final Socket soc, HostPort endpoint, final CgpEventListener listener) throws ProxyException, RetryException {
                try {
                    Logger2.debug("Network", "SocketFactory baseSocket code is called");
                    HostPort target = endpoint;
                    // SSL over UDT skips the given hop and goes straight to the configured SSL
                    // proxy host and port.
                    if (useSsl && SocketFactory.resolveUseUdt(useUDT, useUDTFallback)) {
                        target = new HostPort(config.getConfig().getProxyHost(), config.getConfig().getProxyPort(), false);
                    }
                    return SocketFactory.getSocket(target, listener, useCgp, useSsl, SocketFactory.resolveUseUdt(useUDT, useUDTFallback), udtSupplier);
                } catch (IOException ioex) {
                    Logger2.info("SocketFactory", "SocketFactory.getSocket(" + endpoint + ") connection failed: " + ioex.getMessage());
                    // Each failed base connect counts the trigger up by one. The fallback path's
                    // success counts it down.
                    if (useUDTFallback != null) {
                        useUDTFallback.countdown(1L);
                    }
                    // Wrapped so createBaseSocket can advance the chain and rethrow the original
                    // IOException.
                    throw new BaseSocketException(ioex);
                }
            }
        }, new AbstractProxy(null) {

            @Override
            public Socket connect(final Socket soc, HostPort endpoint, final CgpEventListener listener) throws ProxyException, RetryException {
                Logger2.debug("Network", "SocketFactory baseSocket null proxy called");
                // Reached once the chain has advanced past the real base proxy.
                Logger2.info("SocketFactory", "All connection attempts failed using " + (SocketFactory.resolveUseUdt(useUDT, useUDTFallback) ? "UDT" : "TCP"));
                if (useUDTFallback != null) {
                    useUDTFallback.countdown(1L);
                }
                // Tells createBaseSocket to return null instead of throwing.
                throw new FinalBaseSocketException();
            }
        }};
    }

    /**
     * The security ticket is forwarded only when config.isCgpSecurityTicket() is true; otherwise
     * null is passed.
     */
    protected static CGPProxy createCgpProxy(final String hostname, final ProxySettings config, final ValueSupplier<ProxyChain> supp, final CgpEventListener listener, final String cgpSecurityTicket, final FallbackTrigger useUDTFallback, final ValueSupplier<ProxyChain> cgpTcpOnlySupplier, final ValueSupplier<ProxyChain> cgpUdpOnlySupplier) {
        return new CGPProxy(hostname, config.getCgpAddress().port, supp, listener, (config.isCgpSecurityTicket()) ? cgpSecurityTicket : null, useUDTFallback, cgpTcpOnlySupplier, cgpUdpOnlySupplier, config) {
            @Override
            public void onConnected() {
                // useUDTFallback is dereferenced here, so CGP proxies made this way need a
                // non-null trigger.
                Logger2.info("SocketFactory", "Connection established using " + (useUDTFallback.getAsBoolean() ? "UDT" : "TCP"));
                // A completed CGP connect counts the trigger down before the base class handles
                // the event.
                useUDTFallback.countdown(-1L);
                super.onConnected();
            }
        };
    }

    /**
     * Carries the IOException from a failed base connect. getCause returns it as an IOException,
     * so callers can throw it from IOException-declaring methods.
     */
    protected static class BaseSocketException extends RetryException {
        private final IOException m_cause;

        public BaseSocketException(IOException cause) {
            m_cause = cause;
        }

        @Override
        public IOException getCause() {
            return m_cause;
        }
    }

    /**
     * Signals that the terminal base proxy was reached and no base socket will be built.
     */
    protected static class FinalBaseSocketException extends RetryException {
    }

    /**
     * Chooses the host the CGP proxy should reach. With SSL, "*" or a security ticket selects the
     * configured proxy host. Without SSL, "*" means the original destination host. Any other name
     * is used as given.
     */
    private static String resolveHost(boolean isSSLEnabled, String nextHostName, ProxySettings config, String hostname) {
        String nextHost;
        if (isSSLEnabled) {
            Logger2.debug("Network", "SocketFactory SSL Enabled");
            nextHost = nextHostName.equals("*") || config.isCgpSecurityTicket() ? config.getConfig().getProxyHost() : nextHostName;
            Logger2.debug("Network", "SocketFactory SSL Enabled hst:" + nextHost);
        } else {
            String hst = nextHostName;
            String nextHost2;
            if (hst.equals("*")) {
                nextHost2 = hostname;
            } else {
                nextHost2 = nextHostName;
            }
            nextHost = nextHost2;
            Logger2.debug("Network", "SocketFactory SSL Not enabled hst:" + nextHost);
        }
        return nextHost;
    }

    /**
     * Returns null when CGP is disabled. Otherwise each get() resolves the next host and builds a
     * new CGPProxy with chain suppliers it can call later.
     */
    private static ValueSupplier<AbstractProxy> createCgpProxySupplier(final String host, final int port, final CgpEventListener listener, final boolean useSsl, final boolean useCgp, final ProxySettings settings, final ThrowingSupplier<UDT_JNI, IOException> udtSupplier, final FallbackTrigger fallback, final String nextHostName, boolean parallel) {
        return useCgp ? new ValueSupplier<AbstractProxy>() {
            @Override
            public AbstractProxy get() {
                // Built on demand, so it reflects the trigger's value when the CGP proxy asks for
                // it, not when the supplier was made.
                ValueSupplier<ProxyChain> suplChn = () -> defaultChain(fallback, useSsl, useCgp, settings, udtSupplier, host, port, listener);
                ValueSupplier<ProxyChain> cgpTcpOnlySupplier;
                ValueSupplier<ProxyChain> cgpUdpOnlySupplier;
                // TCP-only and UDT-only chain suppliers are given to the CGP proxy only on the
                // parallel path; otherwise they stay null.
                if (parallel) {
                    cgpTcpOnlySupplier = () -> tcpOnlyChain(useSsl, useCgp, settings, udtSupplier, host, port, listener);
                    cgpUdpOnlySupplier = () -> udtOnlyChain(useSsl, useCgp, settings, udtSupplier);
                } else {
                    cgpTcpOnlySupplier = null;
                    cgpUdpOnlySupplier = null;
                }
                String nextHost = resolveHost(useSsl, nextHostName, settings, host);
                Logger2.info("SocketFactory", "Creating CGPProxy (nextHst = " + nextHost + ":" + settings.getCgpAddress().port + ")");
                // The destination host is passed as the cgpSecurityTicket argument. createCgpProxy
                // keeps it only when tickets are enabled.
                return createCgpProxy(nextHost, settings, suplChn, listener, host, fallback, cgpTcpOnlySupplier, cgpUdpOnlySupplier);
            }

            // UDT mode yields the base layer alone. TCP mode lets ProxyFinder extend it, with no
            // CGP proxy supplier.
            private ProxyChain defaultChain(FallbackTrigger fallback, boolean useSsl, boolean useCgp, ProxySettings settings, ThrowingSupplier<UDT_JNI, IOException> socSupplier, String host, int port, CgpEventListener listener) {
                ProxyChain defaultChain = new ProxyChain().addLayer(createBaseProxies(fallback.getAsBoolean(), useSsl, useCgp, settings, socSupplier, fallback));
                if (!fallback.getAsBoolean()) {
                    return ProxyFinder.findProxy(settings, host, port, listener, defaultChain, noProxySupplier);
                }
                return defaultChain;
            }

            // The base layer is forced to TCP and has no trigger, so failures here do not count
            // the trigger.
            private ProxyChain tcpOnlyChain(boolean useSsl, boolean useCgp, ProxySettings settings, ThrowingSupplier<UDT_JNI, IOException> socSupplier, String host, int port, CgpEventListener listener) {
                //TCP only
                return ProxyFinder.findProxy(settings, host, port, listener, new ProxyChain().addLayer(createBaseProxies(false, useSsl, useCgp, settings, socSupplier, null)), noProxySupplier);
            }

            // Base layer forced to UDT with no trigger and no further layers.
            private ProxyChain udtOnlyChain(boolean useSsl, boolean useCgp, ProxySettings settings, ThrowingSupplier<UDT_JNI, IOException> udtSupplier) {
                //UDT only
                return new ProxyChain().addLayer(createBaseProxies(true, useSsl, useCgp, settings, udtSupplier, null));
            }
        } : null;
    }

    /**
     * Turns the first-finished result into the first non-null socket, completing outFtr with null
     * when both fail or waiting fails. Example: UDT fails fast while TCP is still in its delay, so
     * anyFtr yields null, tcpFtr is not done, and the callback waits on tcpFtr.
     */
    private static CompletableFuture<Socket> firstAvailableSocket(final CompletableFuture<Object> anyFtr, final CompletableFuture<Socket> tcpFtr, final CompletableFuture<Socket> udpFtr) {
        final CompletableFuture<Socket> outFtr = new CompletableFuture<>();
        Logger2.debug("Network", "SocketFactory baseSocket Now waiting for both tcp & udp socket to finish");
        // The callback runs on the thread that completed anyFtr and may block it in get().
        anyFtr.thenAccept((Object soc) -> {
            Logger2.debug("Network", "SocketFactory baseSocket combined future returned result:" + soc);
            if (soc == null) {
                try {
                    // A done TCP future with a null result means TCP was the one that failed, so
                    // only UDT can still deliver.
                    if (tcpFtr.isDone()) {
                        Logger2.debug("Network", "SocketFactory baseSocket tcp future is completed with exception ");
                        Logger2.debug("Network", "SocketFactory baseSocket now again waiting for udtFuture to rerun result ");
                        outFtr.complete(udpFtr.get());
                    } else {
                        Logger2.debug("Network", "SocketFactory baseSocket now again waiting for tcpFuture to rerun result ");
                        outFtr.complete(tcpFtr.get());
                    }
                } catch (InterruptedException ex) {
                    Logger2.error("Network", "InterruptedException exception while waiting for anyOf() socket to connect", ex);
                    outFtr.complete(null);
                } catch (ExecutionException ex) {
                    Logger2.error("Network", "ExecutionException exception while waiting for anyOf() socket to connect", ex);
                    outFtr.complete(null);
                }
            } else {
                outFtr.complete((Socket) soc);
            }
        });
        return outFtr;
    }

    /**
     * Tries each resolved address of the destination in order and returns the first connected
     * socket. CAS transport events report success or failure per attempt.
     */
    protected static Socket getSocket(HostPort destination, CgpEventListener listener, boolean isCGPEnabled, boolean useSsl, boolean useUDT, ThrowingSupplier<UDT_JNI, IOException> udtSupplier) throws IOException {
        Logger2.debug("Network", "TCPSocket Factory getSocket called with useUDT:" + useUDT + " CGP:" + isCGPEnabled + " hstprt:" + destination.toString());
        Socket socket = null;
        if (listener != null) {
            listener.connectAttempt(destination.host);
        }
        // Throws UnknownHostException, an IOException, when the name cannot be resolved, before
        // any attempt is made.
        final InetAddress[] allByName = InetAddress.getAllByName(destination.host);
        IOException ioe = null;
        int i = 0;
        while (i < allByName.length) {
            try {
                socket = createSocket(destination, listener, isCGPEnabled, useSsl, useUDT, udtSupplier, allByName[i]);
                try {
                    // Failing to set no-delay is only logged and does not abort the connect.
                    socket.setTcpNoDelay(true);
                } catch (SocketException ex) {
                    Logger2.warn("SocketFactory", "Error message : " + Logger2.describe(ex));
                }
                try {
                    if (isCGPEnabled) {
                        LogHelper.logDebug(64L, "The socket timeout has been set");
                        // With CGP enabled, reads on this socket time out after 25 000 ms.
                        socket.setSoTimeout(25000);
                    } else {
                        CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.NoCGP_Success", "Successfully connected (CGP disabled).");
                    }
                    LogHelper.logDebug(64L, "The socket timeout has NOT been set");
                } catch (SocketException ex) {
                    Logger2.warn("SocketFactory", "Error message : " + Logger2.describe(ex));
                }
                Logger2.debug("Network", "returning socket....");
                // Port 1494 with CGP enabled is reported as the ICA fallback path.
                if (isCGPEnabled && 1494 == destination.port) {
                    CasEventHandler.getInstance().sendTransportConnect("End", "Transport.Connect.FallbackSuccess", "Connected via ICA fallback successfully.");
                }
                return socket;
            } catch (IOException e) {
                if (isCGPEnabled) {
                    if (1494 == destination.port) {
                        CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.FallbackFail", "Failed to connect, tried ICA fallback.");
                    }
                } else {
                    CasEventHandler.getInstance().sendTransportConnect("Error", "Transport.Connect.NoCGP_Fail", "Failed to connect (CGP disabled).");
                }
                // Keeps the latest failure and moves to the next address. Example: with two
                // addresses where the first refuses, the second is tried next.
                ioe = e;
                ++i;
            }
        }
        // Thrown after every address failed, carrying the failure from the last address tried.
        throw (ioe != null) ? ioe : new IOException("No address found for " + destination.toString());
    }

    /**
     * Sequential form of the parallel path: builds the base socket and then stacks the rest of the
     * same chain on it.
     */
    public static Socket connectChain(HostPort destination, ProxyChain chain, final CgpEventListener listener) throws IOException {
        return connectProxyChain(createBaseSocket(destination, chain, listener), destination, chain, listener);
    }

    protected static CompletableFuture<Socket> createTcpSocketFuture(final HostPort hstprt, final ProxyChain proxychain, final CgpEventListener listener, final ProxySettings settings, boolean useReconnectDelay, HostPort targetHstPrt) {
        // Runs on CompletableFuture's default async executor. The task's target is hstprt.
        return CompletableFuture.supplyAsync(() -> tcpSocketTask(settings, useReconnectDelay, hstprt, proxychain, listener));
    }

    /**
     * A positive timeout from the UI wins; otherwise the parallel connect delay is used. For
     * example, first timeout 0 and parallel delay 500 ms gives a 500 ms wait before TCP starts.
     * useReconnectDelay chooses the reconnect value.
     */
    private static long getTcpDelay(ProxySettings settings, boolean useReconnectDelay) {
        long tcpDelay;
        if (useReconnectDelay) {
            // Reconnect path example: third timeout 2000 ms gives 2000, and a third timeout of 0
            // falls back to the parallel connect delay.
            tcpDelay = (TimeoutSettings.getThirdTimeoutMs() > 0) ? TimeoutSettings.getThirdTimeoutMs() : settings.getParallelConnectDelay();
        } else {
            tcpDelay = (TimeoutSettings.getFirstTimeoutMs() > 0) ? TimeoutSettings.getFirstTimeoutMs() : settings.getParallelConnectDelay();
        }
        Logger2.debug("Network", "TCP delay from UI:" + TimeoutSettings.getFirstTimeoutMs() + " TCP reconnect delay from UI:" + TimeoutSettings.getThirdTimeoutMs());
        Logger2.debug("Network", "tcp delay:" + tcpDelay + " for SR:" + useReconnectDelay);
        return tcpDelay;
    }

    /**
     * No default applies here: the UI value is used as-is, and a value of zero or less means UDT
     * starts at once (see the check in createUdtSocketFuture).
     */
    private static long getUdpDelay(boolean useReconnectDelay) {
        long udpDelay;
        Logger2.debug("Network", "UDP Connect delay from UI:" + TimeoutSettings.getSecondTimeoutMs() + " Reconnect delay from UI:" + TimeoutSettings.getFourthTimeoutMs());
        if (useReconnectDelay) {
            udpDelay = TimeoutSettings.getFourthTimeoutMs();
        } else {
            udpDelay = TimeoutSettings.getSecondTimeoutMs();
        }
        return udpDelay;
    }

    /**
     * With isMultipleAttempt false, makes one UDT base socket try and returns it or null. With it
     * true, keeps retrying until a socket is built or the thread is interrupted.
     */
    protected static CompletableFuture<Socket> createUdtSocketFuture(final HostPort hstprt, final ProxyChain proxychain, final CgpEventListener listener, final boolean isMultipleAttempt, final ProxySettings settings, boolean useReconnectDelay, CompletableFuture<Socket> udtSocketOldFuture) {
        return CompletableFuture.supplyAsync(() -> {
            Socket oldThreadSock;
            // Reuses a socket the earlier UDT task may still be building, instead of opening a
            // second UDT connection. A failed or interrupted earlier task falls through to fresh
            // attempts.
            if (udtSocketOldFuture != null) {
                try {
                    Logger2.debug("Network", "SocketFactory getUDTSocketFuture() trying oldThreadSock with udtSocketOldFuture");
                    oldThreadSock = udtSocketOldFuture.get();
                    if (oldThreadSock != null) {
                        Logger2.debug("Network", "SocketFactory getUDTSocketFuture() returns oldThreadSock");
                        return oldThreadSock;
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    // will continue for new thread creation
                }
            }
            long udpRetryDelay;
            do {
                // Re-read on each pass. Example: a 10 000 ms background interval gives about one
                // UDT try every 10 s plus connect time.
                udpRetryDelay = settings.getConnectIntervalBackground();
                try {
                    Logger2.debug("Network", "SocketFactory udtSocketFuture is called with isMultipleAttempt:" + isMultipleAttempt);
                    if(BaiduHelper.isInternalNormal64Flavor()){
                        udpRetryDelay = defaultRetryDelay;
                    }
                    long udpConnectDelay = getUdpDelay(useReconnectDelay);
                    Logger2.debug("Network", "UDP connect delay:" + udpConnectDelay + " with SR:" + useReconnectDelay);
                    // Applied on every pass, including retries.
                    if (udpConnectDelay > 0) {
                        Logger2.debug("Network", "SocketFactory udtSocketFuture thread is sleeping only for debug build");
                        Thread.sleep(udpConnectDelay);
                        Logger2.debug("Network", "SocketFactory udtSocketFuture sleep over");
                    }
                    // Null means the chain reached its terminal base proxy or a retry was
                    // signalled.
                    oldThreadSock = createBaseSocket(hstprt, proxychain, listener);
                    if (oldThreadSock == null && isMultipleAttempt) {
                        // Resets the chain so the next pass starts again from its first base
                        // proxy.
                        proxychain.reset();
                    } else {
                        Logger2.debug("Network", "SocketFactory udtSocketFuture is returning result");
                        return oldThreadSock;
                    }
                } catch (IOException ce) {
                    Logger2.error("Network", "IOException exception while creating udt socket in parallel thread", ce);
                } catch (InterruptedException ie) {
                    Logger2.error("Network", "InterruptedException exception while creating udt socket in parallel thread", ie);
                    return null;
                }
                // No pause after a single attempt, since the loop ends next.
                if (isMultipleAttempt) {
                    try {
                        Logger2.debug("Network", "SocketFactory udtSocketFuture thread is sleeping before retry for ms:" + udpRetryDelay);
                        Thread.sleep(udpRetryDelay);
                    } catch (InterruptedException ie) {
                        Logger2.error("Network", "InterruptedException exception while sleeping for UDT socket for multiple attempt", ie);
                        return null;
                    }
                }
            } while (isMultipleAttempt);
            return null;
        });
    }

    /**
     * All four conditions must hold. useUDT is dereferenced here, so the trigger must be non-null.
     */
    private static boolean isParallelConnectAllowed(ProxySettings settings, boolean isCGPEnabled, FallbackTrigger useUDT) {
        Logger2.debug("Network", "isParallelConnectEnabled from setting: " + TimeoutSettings.getProfileEnabled() + "useUDT.getAsBoolean()=" + useUDT.getAsBoolean());
        return TimeoutSettings.getProfileEnabled() && settings.isHdxOverUdpPreferred() && isCGPEnabled && useUDT.getAsBoolean();
    }

    /**
     * Example: permitCgp true, no ticket and an empty host gives false. Adding a ticket makes it
     * true whatever the host.
     */
    private static boolean isCGPEnabled(ProxySettings config, String host) {
        return config.isPermitCgp() && (config.isCgpSecurityTicket() || !HdxUtil.isNullOrEmpty(host));
    }

    /**
     * Sleeps the TCP delay, then builds the TCP base socket. Failure or interruption returns null,
     * so the future completes normally rather than exceptionally.
     */
    private static Socket tcpSocketTask(final ProxySettings settings, boolean useReconnectDelay, final HostPort targetHstPrt, final ProxyChain proxychain, final CgpEventListener listener) {
        try {
            Logger2.debug("Network", "SocketFactory tcpSocketFuture is called ");
            Logger2.debug("Network", "SocketFactory tcpSocketFuture is called with tcp thread delay:" + settings.getParallelConnectDelay());
            Thread.sleep(getTcpDelay(settings, useReconnectDelay));
            Logger2.debug("Network", "SocketFactory tcpSocketFuture sleep over");
            return createBaseSocket(targetHstPrt, proxychain, listener);
        } catch (IOException ce) {
            Logger2.error("Network", "IOException exception while creating tcp socket in parallel thread", ce);
        } catch (InterruptedException ie) {
            Logger2.error("Network", "InterruptedException exception while creating tcp socket in parallel thread", ie);
        }
        return null;
    }

    /**
     * Backs noProxySupplier.
     */
    private static AbstractProxy noProxy() {
        return null;
    }

    /**
     * Accepts null; close errors are logged and not thrown.
     */
    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                Logger2.warn("Network", "Error closing socket: " + ex.getMessage());
            }
        }
    }
}
