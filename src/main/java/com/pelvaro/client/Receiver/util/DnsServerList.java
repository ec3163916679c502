/*
 * Lists DNS server addresses as strings for lookups: it asks the active network's link properties
 * first and uses dnsjava's resolver configuration only when that gives none.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import org.xbill.DNS.ResolverConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers that the SRV lookups ask: those of the active network, else the ones the
 * system's resolver configuration names.
 */
public class DnsServerList {

    private final Context context;

    public DnsServerList(Context context) {
        this.context = context;
    }

    public String[] getServers() {
        List<String> servers = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the link properties stay null and the
        // list stays empty here.
        Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        LinkProperties linkProperties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (linkProperties != null) {
            for (InetAddress address : linkProperties.getDnsServers()) {
                servers.add(address.getHostAddress());
            }
        }
        // The fallback runs only on an empty list, so network servers and resolver servers are
        // never mixed; if both give none, an empty array results.
        if (servers.isEmpty()) {
            for (InetSocketAddress address : ResolverConfig.getCurrentConfig().servers()) {
                servers.add(address.getAddress().getHostAddress());
            }
        }
        return servers.toArray(new String[0]);
    }
}
