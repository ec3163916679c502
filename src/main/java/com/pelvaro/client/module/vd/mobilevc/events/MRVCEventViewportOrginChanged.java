package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * The class is responsible for sending the ViewportOriginChanged Event.
 */
class MRVCEventViewportOrginChanged { 
    
	private static final int COMMAND_SIZE = 18;
	/**
	 * The action performed for the ViewportOriginChanged Event.
	 * 
	 * @param stream      virtual stream
	 * @param sequenceId  sequence id
	 * @param viewportOriginInfo 	ViewportOriginInfo
	 * 
	 * @throws IllegalArgumentException
	 */
    public static void send(VirtualStream stream,int sequenceId,ViewportOriginInfo viewportOriginInfo) throws IllegalArgumentException 
    {
        // Both arguments are required. A null value is rejected before anything is written.
        if(viewportOriginInfo == null || stream == null)
            throw new IllegalArgumentException();

        byte buffer[] = new byte[COMMAND_SIZE];
        int offset = 0;
		offset = 
			VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, MrVcConstants.EVENT_VIEWPORT_ORIGIN_CHANGED, sequenceId);

		offset = ArrayWriter.writeInt4(buffer, offset, viewportOriginInfo.getX());
		offset = ArrayWriter.writeInt4(buffer,offset, viewportOriginInfo.getY());

		offset = ArrayWriter.writeInt2(buffer, offset, 0);
		// The buffer size has to account for the header plus 4+4+2+2 bytes.
		offset=ArrayWriter.writeInt2(buffer, offset,12);
		
        stream.writeBytes(buffer, 0, COMMAND_SIZE);
       
    }
}
