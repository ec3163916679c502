/*
 * Builds and sends the bind response. Client capabilities are derived from the server's caps and
 * the request count, and the packet length is summed from their sizes. Then a command header, a
 * caps array header and each cap are written into one buffer, which is sent whole.
 */
package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcConstants;
import com.pelvaro.client.module.vd.multitouch.MtVcElementArrayHeader;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.util.Map;

import app.logging2.Logger2;

public class MtVCCmdBindResponse {

  private static final String TAG = "MtVCCmdBindResponse";

  private static int getBindResponsePacketSize(Map<Integer, WireCap> capsToSend) {
    int bindResposePacketSize = 0;
    // The 8 bytes cover the command header and the caps array header that come before the caps.
    bindResposePacketSize += 8; // up to the caps array of size;
    for (WireCap cap : capsToSend.values()) {
      bindResposePacketSize += cap.getSize();
    }
    return bindResposePacketSize;
  }

  public static void send(VirtualStream vs, Map<Integer, WireCap> serverCaps, int numRequests) {
    if (vs == null)
    {
      // A null stream returns before any caps are generated or any buffer is allocated.
      return; // do not try to send if the channel is not open.
    }
    Map<Integer, WireCap> clientCaps = MtVcUtil.generateClientCaps(serverCaps, numRequests);
    int capCommandSize = getBindResponsePacketSize(clientCaps);
    // Example: two 12-byte caps give 8 + 24 = 32 bytes.
    int fullPacketSize = capCommandSize; // command header + caps array header + caps
    // The buffer is sized from the same map that is serialized below, so every cap written into it
    // is counted in its length.
    byte buf[] = new byte[fullPacketSize];
    int toVdCmdUtil = MtVdCommandHeader.serialize(buf, 0, fullPacketSize, MtVcConstants.CMD_BIND_RESPONSE);
    int toCapCmdUtil = MtVcElementArrayHeader.serialize(buf, toVdCmdUtil, clientCaps.size());
    for (WireCap cap : clientCaps.values()) {
      toCapCmdUtil = cap.serialize(buf, toCapCmdUtil);
      Logger2.debug(TAG, "sendBindResponse(): " + cap.toString());
    }
    vs.writeBytes(buf, 0, fullPacketSize);
  }

}
