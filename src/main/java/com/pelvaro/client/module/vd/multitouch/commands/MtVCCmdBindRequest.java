/*
 * Represents a bind request command sent from host to client. It stores the given header and
 * parses the remaining stream data into an integer-keyed capability map, which is exposed through
 * getCaps.
 */
package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Map;

public class MtVCCmdBindRequest implements MtVCHost2ClientCommand {

  private final MtVdCommandHeader m_commandHeader;
  private final Map<Integer, WireCap> m_caps;

  public MtVCCmdBindRequest(MtVdCommandHeader header, VirtualStream stream) throws EOFException {
    m_commandHeader = header;
    // Reading happens during construction, so any EOFException from a truncated stream propagates
    // to the caller instead of leaving a partly filled command.
    m_caps = MtVcUtil.generateCapsFromWire(stream);
  }

  public Map<Integer, WireCap> getCaps() {
    return m_caps;
  }

  @Override
  public MtVdCommandHeader getVdCommandHeader() {
    return m_commandHeader;
  }

}
