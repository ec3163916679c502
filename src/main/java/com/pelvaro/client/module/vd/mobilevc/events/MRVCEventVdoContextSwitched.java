package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The class is responsible for sending the Context Switch Command
 * The MRVCEventVdoContextSwitched class sends a mobile receiver context 
 * switch command from the client to the host.
 */
public class MRVCEventVdoContextSwitched {

    /**
     * The header plus 2+2+4+4 bytes of device fields must fit in this size. Changing a field width
     * requires updating it.
     */
    private static final int COMMAND_SIZE = 18;

    /**
     * The action performed for the Context Switch Event.
     * 
     * @param stream     virtual stream
     * @param sequenceId context switch event sequence id
     * @param requestedDeviceId device id of the new device 
     * @param requestedDeviceType this is new device type
     * @param ImpactedDeviceId this is previous  device id
     * @param ImpactedDeviceType this is previous device type
     * 
     * @throws IllegalArgumentException
     */
    public static void send(VirtualStream stream, int sequenceId,
            int requestedDeviceId, int requestedDeviceType,
            int ImpactedDeviceId, int ImpactedDeviceType)
            throws IllegalArgumentException 
    	{
        byte buffer[] = new byte[COMMAND_SIZE];
        int offset = 0;
        offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE,
        		MrVcConstants.EVENT_VDO_CONTEXT_SWITCHED, sequenceId);
        
        offset = ArrayWriter.writeInt2(buffer, offset, requestedDeviceId);
		offset = ArrayWriter.writeInt2(buffer, offset, requestedDeviceType);
		offset = ArrayWriter.writeInt4(buffer, offset, ImpactedDeviceId);
		offset = ArrayWriter.writeInt4(buffer, offset, ImpactedDeviceType);
        stream.writeBytes(buffer, 0, COMMAND_SIZE);
    }
}
