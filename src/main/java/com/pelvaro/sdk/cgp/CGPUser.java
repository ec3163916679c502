package com.pelvaro.sdk.cgp;

import java.io.IOException;

/**
 * What a CGP session reports to its user: session accepted or resumed, closed, new tickets and
 * reliability time, the VSR answers, log lines; and the transport it writes to and reads from.
 */
public interface CGPUser {
    void onClose();

    void onEmptyReconnectCookie();

    void onNewReliabilityTimeToLive(int timeToLive);

    void onNewStaTicket(byte[] securityTicketData);

    void onNullVSR(byte[] data);

    void onVSR(byte[] data, long clxmtpTime);

    int recvData();

    void secureLog(int logLevel, String message);

    void sessionAccepted();

    void sessionResumed() throws IOException;

    int writeData(byte[] data, int off, int len);
}
