package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 *  Event supported orientation changed is used to send the client supported orientations to server.
 */
public class MRVCEventSupportedOrientationChanged {
	private static final int COMMAND_SIZE = 12;
	
	/**
	 * Writes a fixed-size message carrying the client's supported orientations. Fields go in order
	 * after the header, and COMMAND_SIZE must cover the header plus the three 2-byte fields.
	 */
	public static void send(VirtualStream stream,int sequenceId, int supportedOrientations) {
    	byte buffer[] = new byte[COMMAND_SIZE];
    	int offset = 0;
    	offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, 
    			MrVcConstants.EVENT_SUPPORTED_ORIENTATION_CHANGED, sequenceId);
    	// offset fields (0, 12) of the supported orientation, followed by its value.
		offset = ArrayWriter.writeInt2(buffer, offset, 0);
		offset = ArrayWriter.writeInt2(buffer, offset, 12);
		// The final offset is not kept because nothing follows this value.
		ArrayWriter.writeInt2(buffer, offset, supportedOrientations);
        stream.writeBytes(buffer, 0, COMMAND_SIZE);      
    }
}
