/*
 * Sends a fixed 10-byte battery event with transaction id 0. The device charge status is mapped to
 * the protocol's value before it is written, followed by the power level.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventBatteryStateChanged {
    private static final int COMMAND_SIZE = 10;

    public static void send(VirtualStream stream, int powerLevel, int chargeStatus) throws IllegalArgumentException {
        int protocolStatus;

        final byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_BATTERY_STATE_CHANGED, 0);

        // Status 2 is sent as 1 and status 1 as 2. Any other value, such as 0 or 3, is sent as 0.
        switch (chargeStatus) {
            case 2:
                protocolStatus = 1;
                break;
            case 1:
                protocolStatus = 2;
                break;
            default:
                protocolStatus = 0;
                break;
        }

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, protocolStatus);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, powerLevel);

        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
