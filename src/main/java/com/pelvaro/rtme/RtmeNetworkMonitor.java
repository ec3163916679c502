/*
 * Reports local IPv4 addresses and resolves host names. getInstance creates one shared instance
 * from the first Context passed in. The static address getters use that instance and return an
 * empty string until it exists.
 */
package com.pelvaro.rtme;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;

public class RtmeNetworkMonitor {
    private static final String TAG = "NetworkIpProvider";

    private static RtmeNetworkMonitor instance;

    private Context mContext;

    private RtmeNetworkMonitor(Context context) {
        mContext = context;
    }

    private String getBridgeIp() {
        try {
            // Walks the interfaces in enumeration order and returns the first non-loopback IPv4
            // address; IPv6 addresses are skipped.
            for (Iterator<NetworkInterface> iterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); iterator.hasNext(); ) {
                for (Iterator<InetAddress> it = Collections.list(iterator.next().getInetAddresses()).iterator(); it.hasNext(); ) {
                    InetAddress inetAddress = it.next();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no such address exists or when enumeration throws, since any exception is
        // swallowed.
        return "";
    }

    public static String getBridgeIpAddress() {
        if (instance == null) {
            return new String();
        }
        return instance.getBridgeIp();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static synchronized RtmeNetworkMonitor getInstance(Context context) {
        RtmeNetworkMonitor networkIpProvider;
        synchronized (RtmeNetworkMonitor.class) {
            if (instance == null) {
                instance = new RtmeNetworkMonitor(context);
            }
            networkIpProvider = instance;
        }
        return networkIpProvider;
    }

    /**
     * Static and independent of the instance; InetAddress.getByName may do a DNS lookup and so can
     * block. Returns "" when the name cannot be resolved.
     */
    public static String getIpByName(String hostName) {
        try {
            InetAddress inetAddress = InetAddress.getByName(hostName);
            Log.d(TAG, "Resolved hostName: " + hostName + " -> " + inetAddress.getHostAddress());
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            Log.e(TAG, "Could not resolve hostName: " + hostName);
            return "";
        }
    }

    private String getWifiIp() {
        // Reads the connected Wi-Fi address as an int and converts it to dotted form.
        return integerToStringIP(((WifiManager) this.mContext.getSystemService("wifi")).getConnectionInfo().getIpAddress());
    }

    public static String getWifiIpAddress() {
        if (instance == null) {
            return new String();
        }
        return instance.getWifiIp();
    }

    private static String integerToStringIP(int endianess) {
        return (endianess & 255) + "." + ((endianess >> 8) & 255) + "." + ((endianess >> 16) & 255) + "." + ((endianess >> 24) & 255);
    }
}
