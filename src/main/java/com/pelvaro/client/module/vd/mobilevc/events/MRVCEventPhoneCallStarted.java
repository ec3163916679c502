/*
 * Reports the start of a phone call to the host and writes it in one call. The packet holds a
 * 4-byte error code, the size and offset of the UTF-8 phone number, the extra error info and a
 * constant, followed by the number's bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

public class MRVCEventPhoneCallStarted {
    private static final int COMMAND_SIZE = 18;

    public static void send(
            VirtualStream stream,
            int transactionId,
            int errorCode,
            String phoneNumber,
            int errorExtraInfo) throws IllegalArgumentException, UnsupportedEncodingException {
        if (stream == null || phoneNumber == null) {
            throw new IllegalArgumentException();
        }

        // The charset name is looked up on every call. If the encoding fails,
        // UnsupportedEncodingException is passed on to the caller.
        final String charsetUTF8 = DeviceUtils.getCharsetName("UTF8");

        byte[] phoneNumberBytes = phoneNumber.getBytes(charsetUTF8);
        int phoneNumberSize = phoneNumberBytes.length;

        // The buffer holds the 18 fixed bytes plus the encoded number. A 12-character ASCII number
        // gives 30 bytes, and the header is given this full length.
        byte[] data = new byte[COMMAND_SIZE + phoneNumberSize];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE + phoneNumberSize, MrVcConstants.EVENT_PHONE_CALL_STARTED, transactionId);

        writeIndex = ArrayWriter.writeInt4(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, phoneNumberSize);
        // The number sits right after the fixed fields, so its offset equals COMMAND_SIZE, the end
        // of the fixed part.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, COMMAND_SIZE); // offset of the phone number
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorExtraInfo);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12);


        // An empty number is sent with size 0 and no trailing bytes.
        if (phoneNumberSize > 0) {
            System.arraycopy(phoneNumberBytes, 0, data, writeIndex, phoneNumberSize);
        }

        stream.writeBytes(data, 0, COMMAND_SIZE + phoneNumberSize);
    }
}
