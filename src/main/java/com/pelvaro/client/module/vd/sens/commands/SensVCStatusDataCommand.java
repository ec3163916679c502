/*
 * Builds a fixed-size status message holding a status type and a status value and writes it to a
 * virtual stream; send() serializes the header, then the type, then the value, in that order.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

public class SensVCStatusDataCommand {

	private final static int COMMAND_SIZE = 8;

	//fields
	private int m_statusType;
	private int m_status;
	
	//vstream
	private VirtualStream m_vStream;

	public SensVCStatusDataCommand(VirtualStream vStream, int statusType, int status) {
		m_vStream = vStream;
		m_statusType = statusType;
		m_status = status;
	}
        
    public void send() {
            
            byte[] buffer = new byte[COMMAND_SIZE];
            int offset = 0;
            offset = SensVdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, SensVcConstants.CMD_SENSVC_STATUS_DATA);
            offset = ArrayWriter.writeInt2(buffer, offset, m_statusType);
            offset = ArrayWriter.writeInt2(buffer, offset, m_status);
            
            // A null stream makes send() a no-op after the buffer is built; the full COMMAND_SIZE
            // bytes are written rather than the returned offset.
            if(m_vStream != null){
            	m_vStream.writeBytes(buffer, 0, COMMAND_SIZE);
            }
    }
}
