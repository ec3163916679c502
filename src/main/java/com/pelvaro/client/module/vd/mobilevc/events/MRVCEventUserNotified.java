package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Sends the user notification events to the host from the 
 * client
 *
 */
public class MRVCEventUserNotified {
	
    /**
     * The header plus a 4-byte value and two 2-byte fields must fit in this size; adding a field
     * means raising it.
     */
    private static final int EVENT_SIZE = 14;
    /**
     * given a virtual stream class, send a user notify command
     *
     * @param stream	the virtual stream to write to
     * @param  sequenceId the event sequence id
     * @param notificationValue the user notification type
     */
    public static void send(VirtualStream stream,int sequenceId, int notificationValue){
        byte buffer[] = new byte[EVENT_SIZE];
        int count = 0;
        count = VdCommandHeader.serialize(buffer, 
        					count,
        					EVENT_SIZE,
        					MrVcConstants.EVENT_USER_NOTIFIED,
        					sequenceId);
        count = ArrayWriter.writeInt4(buffer, count, notificationValue);
        count = ArrayWriter.writeInt2(buffer, count, 0);
        // This is the last field, so its returned offset is dropped.
        ArrayWriter.writeInt2(buffer, count, 12);
        stream.writeBytes(buffer, 0, EVENT_SIZE);
    }
}
