/*
 * Reports the start of an SMS to the host, using the same layout as the phone call event. The
 * packet holds a 4-byte error code, the size and offset of the UTF-8 receiver, the extra error
 * info and a constant, followed by the receiver's bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

public class MRVCEventSmsStarted {
    private static final int COMMAND_SIZE = 18;

    public static void send(
            VirtualStream stream,
            int transactionId,
            int errorCode,
            String smsReceiver,
            int errorExtraInfo) throws IllegalArgumentException, UnsupportedEncodingException {
        // A null receiver is rejected, while an empty one is sent with size 0 and no trailing
        // bytes.
        if (smsReceiver == null || stream == null) {
            throw new IllegalArgumentException();
        }

        final String charsetUTF8 = DeviceUtils.getCharsetName("UTF8");



        byte[] smsReceiverBytes = smsReceiver.getBytes(charsetUTF8);
        int smsReceiverSize = smsReceiverBytes.length;

        // The buffer holds the 18 fixed bytes plus the receiver. A 10-byte receiver makes a
        // 28-byte packet, and the header is given this full length.
        byte[] data = new byte[COMMAND_SIZE + smsReceiverSize];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE + smsReceiverSize, MrVcConstants.EVENT_SMS_STARTED, transactionId);

        writeIndex = ArrayWriter.writeInt4(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, smsReceiverSize);
        // The receiver sits directly after the fixed fields, so its offset is COMMAND_SIZE, the
        // end of the fixed part.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, COMMAND_SIZE); // offset of the receiver
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorExtraInfo);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12);


        if (smsReceiverSize > 0) {
            System.arraycopy(smsReceiverBytes, 0, data, writeIndex, smsReceiverSize);
        }

        stream.writeBytes(data, 0, COMMAND_SIZE + smsReceiverSize);
    }
}
