package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.exception.CGPException;

/** A socket tunnelled through a CGP session: started (handshake and service channel) and stopped. */
public interface CGPSDKSocket {
    boolean startSocket() throws CGPException;

    boolean stopSocket() throws CGPException;

    int writeData(byte[] data, int offset, int length);
}
