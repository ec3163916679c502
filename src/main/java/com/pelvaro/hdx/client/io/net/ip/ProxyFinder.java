/*
 * Builds the chain of proxy layers used to reach host:port, adding them to the ProxyChain passed
 * in and returning that same object. findProxy first settles the destination, which is the SSL
 * config's proxy when the settings are reliable. Unless the destination is bypassed, it then adds
 * a proxy taken from JVM properties and the layer for the configured proxy type. Last it adds a
 * gateway layer, or in reliable mode an SSL layer followed by a gateway or SOCKS5 layer.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.cck.CCK;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.HttpProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.SocksProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks5Proxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.SslProxy;
import com.pelvaro.hdx.client.util.ValueSupplier;
import app.logging2.Logger2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public final class ProxyFinder {
    static ProxyChain findProxy(ProxySettings proxySettings, String host, int port, CgpEventListener handler, ProxyChain proxies, ValueSupplier<AbstractProxy> cgpProxy) {
        String destHost = host;
        int destPort = port;
        AuthHandler auth = new AuthHandler();
        if (proxySettings.isReliable()) {
            SSLConfig config = proxySettings.getConfig();
            // A proxy host of * is replaced with the requested host, and the value is written into
            // the config object itself.
            if (config.getProxyHost().equals("*")) {
                config.setProxyHost(host);
            }
            destHost = config.getProxyHost();
            destPort = config.getProxyPort();
        }
        // Unless FQDNs are wanted, the destination becomes its resolved address, and a failed
        // lookup keeps the name. Exclusions are matched against host:port in that form.
        if (!proxySettings.isUseFqdn()) {
            try {
                InetAddress addr = InetAddress.getByName(destHost);
                destHost = addr.getHostAddress();
            } catch (IOException e) {
            }
        }
        ExclusionMatcher exclusions = proxySettings.getExclusions();
        int proxyType = proxySettings.getProxyType();
        // Read on every call, even when it is not used afterwards. A non-numeric port property
        // throws NumberFormatException out of findProxy.
        HttpProxy wifiproxy = detectSystemProxy();
        // Type 0 or a matching exclusion adds no layer here, not even the system proxy. Debug
        // output reports only the exclusion case.
        if (proxyType == 0 || (exclusions != null && exclusions.matchesHost(destHost + ":" + destPort))) {
            if (proxyType != 0 && DebugFlag.isEnabled()) {
                System.out.println(destHost + ":" + destPort + " is in proxy bypass list, not adding proxy");
            }
        } else {
            if (wifiproxy != null) {
                proxies.addLayer(new AbstractProxy[]{wifiproxy});
            }
            // Type 1 adds one layer holding both a SOCKS5 and a SOCKS proxy, 2 adds SOCKS, 3 adds
            // SOCKS5, and 4 adds HTTP with credentials and the NTLM flag.
            if (proxySettings.getProxyType() == 5) {
                applyDirect(proxies, proxySettings, destHost, destPort, auth);
            } else if (proxyType != 1) {
                if (proxyType != 2) {
                    if (proxyType != 3) {
                        if (proxyType == 4) {
                            proxies.addLayer(new AbstractProxy[]{new HttpProxy(proxySettings.getProxy(), auth, proxySettings.getUsername(), proxySettings.getPassword(), proxySettings.isNtlmOnWin98(), proxySettings.isUseFqdn())});
                        }
                    } else {
                        proxies.addLayer(new AbstractProxy[]{new Socks5Proxy(proxySettings.getProxy(), auth, proxySettings.getUsername(), proxySettings.getPassword())});
                    }
                } else {
                    proxies.addLayer(new AbstractProxy[]{new SocksProxy(proxySettings.getProxy())});
                }
            } else {
                proxies.addLayer(new AbstractProxy[]{new Socks5Proxy(proxySettings.getProxy(), auth, proxySettings.getUsername(), proxySettings.getPassword()), new SocksProxy(proxySettings.getProxy())});
            }
        }
        if (!proxySettings.isReliable()) {
            // Outside reliable mode, a gateway is added only when a supplier exists and returns
            // non-null, in a layer paired with a null entry.
            if (cgpProxy != null) {
                AbstractProxy gateway = cgpProxy.get();
                if (gateway != null) {
                    proxies.addLayer(new AbstractProxy[]{gateway, null});
                }
            }
        } else {
            Logger2.info("FindProxy", "[===> Trying to load cck.so!");
            CCK.loadLibraryCCKAll();
            // A missing helper class is ignored silently. Other reflection failures are logged,
            // and none of them stops the chain from being built.
            try {
                Class<?> clsFindProxySmartcardHelper = Class.forName("com.pelvaro.hdx.client.io.net.ip.FindProxySmartcardHelper");
                Method setupBAIFunctiontablepointer = clsFindProxySmartcardHelper.getDeclaredMethod("setupBAIFunctiontablepointer", new Class[0]);
                setupBAIFunctiontablepointer.invoke(null, new Object[0]);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
                Logger2.error("FindProxy", "Error message : " + Logger2.describe(e));
            } catch (IllegalAccessException e) {
                Logger2.error("FindProxy", "Error message : " + Logger2.describe(e));
            } catch (IllegalArgumentException e) {
                Logger2.error("FindProxy", "Error message : " + Logger2.describe(e));
            } catch (InvocationTargetException e) {
                Logger2.error("FindProxy", "Error message : " + Logger2.describe(e));
            }
            SSLConfig cfg = proxySettings.getConfig();
            // The SSL peer name is the originally requested host, not the resolved or replaced
            // destination.
            cfg.setPeerName(host);
            proxies.addLayer(new AbstractProxy[]{new SslProxy(cfg, host, handler)});
            // Here the supplier's result is added even when null. With no supplier, a SOCKS5 proxy
            // in CSG mode with empty credentials targets the config's checker, which defaults to
            // the configured proxy.
            if (cgpProxy != null) {
                AbstractProxy gateway2 = cgpProxy.get();
                proxies.addLayer(new AbstractProxy[]{gateway2});
            } else {
                if (cfg.getChecker() == null) {
                    cfg.setChecker(proxySettings.getProxy());
                }
                Logger2.error("Network", "Adding sockv5proxy as cgpProxy supplier is null");
                Socks5Proxy tmpSock = new Socks5Proxy(cfg.getChecker(), auth, "", "");
                tmpSock.setCsgMode(true);
                proxies.addLayer(new AbstractProxy[]{tmpSock});
            }
        }
        return proxies;
    }

    private static HttpProxy detectSystemProxy() {
        String host = System.getProperty("http.proxyHost");
        String http_port = System.getProperty("http.proxyPort");
        // A missing port property becomes -1 and then 8080. A missing or empty host means no
        // system proxy.
        int port = Integer.parseInt(http_port != null ? http_port : "-1");
        if (HdxUtil.isNullOrEmpty(host)) {
            return null;
        }
        Logger2.debug("FindProxy", "WifiProxy detected ProxyHst: " + host + " ProxyPrt:" + port);
        if (port == -1) {
            Logger2.info("FindProxy", "WifiProxy Port not set. Setting default HTTP Proxy Prt 8080");
            port = 8080;
        }
        return new HttpProxy(new HostPort(host, port), null, null, null, false, false);
    }

    private static void applyDirect(ProxyChain proxies, ProxySettings proxySettings, String destHost, int destPort, AuthHandler auth) {
    }
}
