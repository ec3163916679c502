/*
 * Runs a SOCKS4 CONNECT handshake over a socket already open to the proxy and returns that same
 * socket once the proxy grants the request. connect sends the request, then reads the fixed 8-byte
 * reply; stream, write and read failures become PRXY_SOCKS_ERROR, and a refusal becomes
 * PRXY_CONNECTION_ERROR.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import display.DeviceUtils;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.io.net.ip.CgpEventListener;
import com.pelvaro.hdx.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class SocksProxy extends AbstractProxy {
  public SocksProxy(HostPort ep) {
    super(ep);
  }

  // SOCKS4 CONNECT request; hosts that are not IPv4 literals are sent by name (SOCKS4a form)
  private void sendRequest(OutputStream os, HostPort target) throws IOException {
    // The buffer size is 9 header bytes, up to 255 name bytes and a terminating NUL.
    byte[] buf = new byte[265];
    // Byte 0 is the SOCKS version 4, and byte 1 is the CONNECT command.
    buf[0] = 4;

    buf[1] = 1;

    // The port is sent big-endian, so 443 goes out as 0x01 then 0xBB.
    buf[2] = (byte) (target.port >> 8);
    buf[3] = (byte) target.port;
    if (HdxUtil.isIpv4Address(target.host)) {
      InetAddress ina = InetAddress.getByName(target.host);
      byte[] addr = ina.getAddress();
      System.arraycopy(addr, 0, buf, 4, 4);

      // The user id is empty and ended by its NUL, making 9 bytes in all.
      buf[8] = 0;

      os.write(buf, 0, 9);
    } else {
      buf[4] = 0;
      buf[5] = 0;
      buf[6] = 0;
      buf[7] = 1;

      buf[8] = 0;

      int nameLen = 0;
      String charsetname = DeviceUtils.getCharsetName("ASCII");
      byte[] nameBytes = target.host.getBytes(charsetname);
      // Names longer than 255 bytes are cut short; 'host' writes 9 header bytes, 4 name bytes and
      // a NUL, 14 bytes in all.
      nameLen = Math.min(nameBytes.length, 255);
      System.arraycopy(nameBytes, 0, buf, 9, nameLen);
      buf[(nameLen + 9)] = 0;
      os.write(buf, 0, 10 + nameLen);
    }
  }

  private boolean readReply(InputStream is) throws ProxyException {
    byte[] resp = new byte[8];
    int n;
    try {
      n = readFully(is, resp, 0, resp.length);
    } catch (IOException exc) {
      throw new ProxyException("PRXY_SOCKS_ERROR", exc, (String) null);
    }
    // A short read or a reply version other than 0 is a protocol error; byte 1 equal to 90 means
    // the request was granted, and any other code returns false.
    if ((n != resp.length) || (resp[0] != 0)) {
      throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);
    }
    return resp[1] == 90;
  }

  public Socket connect(Socket sock, HostPort target, CgpEventListener listener) throws ProxyException {
    InputStream is = null;
    OutputStream os = null;
    try {
      is = sock.getInputStream();
      os = sock.getOutputStream();
    } catch (IOException exc) {
      throw new ProxyException("PRXY_SOCKS_ERROR", exc, (String) null);
    }
    try {
      sendRequest(os, target);
    } catch (IOException exc) {
      throw new ProxyException("PRXY_SOCKS_ERROR", exc, (String) null);
    }
    boolean success = readReply(is);
    if (!success) {
      throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
    }
    return sock;
  }
}
