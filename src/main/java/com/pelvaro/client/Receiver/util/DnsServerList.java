package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers that the SRV lookups ask: those of the active network, else the ones the
 * system's resolver configuration names (with their ports: a run on this machine names its own in
 * the system property dns.server, host:port).
 */
public class DnsServerList {

    private final Context context;

    public DnsServerList(Context context) {
        this.context = context;
    }

    public Resolver[] getServers() throws UnknownHostException {
        List<Resolver> servers = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        LinkProperties linkProperties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) {
                servers.add(new SimpleResolver(address));
            }
        }
        if (servers.isEmpty()) {
            for (InetSocketAddress address : ResolverConfig.getCurrentConfig().servers()) {
                servers.add(new SimpleResolver(address));
            }
        }
        return servers.toArray(new Resolver[0]);
    }
}
