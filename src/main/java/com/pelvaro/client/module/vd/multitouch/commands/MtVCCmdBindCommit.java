/*
 * Represents a bind commit command sent from host to client. The constructor keeps the already
 * parsed command header and reads the rest of the stream into a map of capabilities keyed by
 * integer, which getCaps returns.
 */
package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Map;

public class MtVCCmdBindCommit implements MtVCHost2ClientCommand {

  private final MtVdCommandHeader m_commandHeader;
  private final Map<Integer, WireCap> m_caps;

  public MtVCCmdBindCommit(MtVdCommandHeader header, VirtualStream virtualStream) throws EOFException {
    m_commandHeader = header;
    // Parsing starts at the stream's current position, so a short stream throws EOFException out
    // of the constructor and no command object is built.
    m_caps = MtVcUtil.generateCapsFromWire(virtualStream);
  }

  public Map<Integer, WireCap> getCaps() {
    return m_caps;
  }

  @Override
  public MtVdCommandHeader getVdCommandHeader() {
    return m_commandHeader;
  }

}
