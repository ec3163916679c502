package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;

/**
 * Common interface for host to client commands.
 */
public interface MtVCHost2ClientCommand {

  public MtVdCommandHeader getVdCommandHeader();
}
