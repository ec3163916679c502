/*
 * Callback that picks a client key handle for a socket and returns an int.
 */
package com.pelvaro.cck.jsse.ssl;

import java.net.Socket;

public interface ClientCertificateSelector
{
    public int selectCertificateByHandle(String[] validKeyHandles, Socket socket);
}
