/*
 * Contract for a hub session: disconnecting, setting the address, port and SSL, querying readiness
 * and connection separately, and getting a Beacon. HubSessionListener receives readiness changes
 * and ConnectEvent codes that report launch success or a specific failure.
 */
package com.pelvaro.client.pasdk.beacon;

import org.altbeacon.beacon.Beacon;

public interface IHubSession {
    enum ConnectEvent {
        HUB_LAUNCHED,
        CANNOT_START_APP,
        CANNOT_GET_SSL_INFO,
        ILLEGAL_SSL_PORT,
        InitSSLContextFailed,
        ICAFormatInvalid,
        IOExceptionWhenStart,
        SSLCertNotTrusted,
        SSLConnectionFailed
    };
    interface HubSessionListener {
        void onConnectionChanged(boolean ready);
        void onConnectEvent(boolean initializing, ConnectEvent handler);
    }

    void disconnect();
    boolean isReady();
    boolean isConnected();
    void setAddress(String address);
    void setSslEnabled(boolean sslEnabled);
    void setPort(int port);
    String getAddress();
    Beacon getBeacon();
}
