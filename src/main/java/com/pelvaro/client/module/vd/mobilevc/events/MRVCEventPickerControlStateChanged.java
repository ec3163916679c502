/*
 * Sends an 18-byte event that reports a picker control's selected minute, hour and date type,
 * tagged with the caller's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventPickerControlStateChanged {

    private static final int EVENT_SIZE = 18;

    public static void send(VirtualStream stream, int transactionId, int pickerControlId, int pickViewMinuteValue, int pickViewHourValue, int pickViewDateType) throws IllegalArgumentException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }

        byte[] data = new byte[EVENT_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, EVENT_SIZE, MrVcConstants.EVENT_PICKER_CONTROL_STATE_CHANGED, transactionId);

        // The control id takes four bytes. The minute and hour values follow, then a constant 12
        // comes before the date type, so the field order differs from the parameter order.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, pickerControlId);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, pickViewMinuteValue);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, pickViewHourValue);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12); // Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, pickViewDateType);

        stream.writeBytes(data, 0, EVENT_SIZE);
    }
}
