package com.pelvaro.sdk.cgp;

/**
 * One CGP session of the native library: configure, connect (with a ticket, a gateway connection
 * ticket, or the connection-lease parameters), feed it received bytes, send through it, suspend,
 * resume and destroy it. Results are the library's status codes (0 for success).
 */
public interface CGPSDKNative {
    int configure();

    int connect(String securityTicket);

    int connect(String correlationId, String endpointPublicKey, byte[] gatewayConnectionTicket);

    int connect(String clxmtpCLStr, String clxmtpCLResourceLocationStr, String clxmtpCLFolderStr,
                String clxmtpCorrelationIdStr, String clxmtpCustomerIdStr, String clxmtpPreferredZoneStr,
                String clxmtpTelemetryStr, int clxmtpLaunchMode, int clxmtpHostType, int clxmtpTimeout,
                int clxmtpNetworkTimeout);

    int destroySession();

    int recv(byte[] data, int off, int len);

    void resume();

    void secureLog(int logLevel, String message);

    int send(byte[] data, int off, int len);

    void suspend();
}
