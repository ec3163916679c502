/*
 * Base for proxy handshakes: subclasses run their protocol over a given socket in connect, aimed
 * at the endpoint set here.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class AbstractProxy {
  public final HostPort endpoint;

  protected AbstractProxy(HostPort endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * Loops because read may return fewer bytes than asked; end of stream returns the count so far,
   * e.g. 5 when only 5 of 8 arrive.
   */
  final int readFully(InputStream is, byte[] data, int off, int len) throws IOException {
    for (int count = 0; count < len; ) {
      int res = is.read(data, off + count, len - count);

      if (res == -1) {
        return count;
      }

      count += res;
    }

    return len;
  }

  public abstract Socket connect(Socket paramSocket, HostPort paramHostPort, CgpEventListener paramCPCHandler)
      throws ProxyException, RetryException;
}
