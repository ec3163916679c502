/*
 * Sends a 16-byte orientation event with the caller's transaction id. It carries the orientation,
 * its flags and two constant words.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventOrientationChanged {
    private static final int COMMAND_SIZE = 16;

    public static void send(VirtualStream stream, int transactionId, OrientationInformation orientationInformation) throws IllegalArgumentException {
        // No argument is checked here. A null orientationInformation fails while the buffer is
        // being filled, and a null stream fails at the final write.
        byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_ORIENTATION_CHANGED, transactionId);

        // The same orientation value fills both of the first two fields.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, orientationInformation.getOrientation());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, orientationInformation.getOrientation());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, orientationInformation.getOrientationFlags());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12);// Unknown


        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
