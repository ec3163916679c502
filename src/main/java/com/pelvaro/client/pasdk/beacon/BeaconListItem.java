package com.pelvaro.client.pasdk.beacon;

/**
 * One hub in the scanner's list: its name, the address its beacon encodes and the last RSSI.
 */
public class BeaconListItem {
    private final String name;
    private final String ipAddress;
    private final int rssi;

    public BeaconListItem(String name, String ipAddress, int rssi) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getRssi() {
        return rssi;
    }
}
