/*
 * Sends a 34-byte keyboard state event. It carries a state flag word derived from the device input
 * information, the keyboard state in integer form, and fixed constants in all remaining fields.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventKeyboardStateChanged {

    private static final int COMMAND_SIZE = 34;

    public static void send(VirtualStream stream, int transactionId, KeyboardStateInformation keyboardStateInformation) {
        // With a null stream the method returns without sending anything, unlike the senders that
        // throw. A null keyboardStateInformation still fails on the next statement.
        if (stream == null) return;

        // Whether flag 2 is set in the device input information
        final boolean standalone;
        standalone = keyboardStateInformation.getDeviceInputInformation().isSet(2);

        // Keyboard state flags: 0x2 always, 0x1 when standalone
        final int keyboardState = 0x2 | (standalone ? 0x1 : 0x0);


        byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_KEYBOARD_STATE_CHANGED, transactionId);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, keyboardState);
        // The second word is the state object's own integer form, taken from getAsInt.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, keyboardStateInformation.getAsInt());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 1);// Unknown
        // Four zero 4-byte fields follow the two constant words. With the leading words and the
        // final two constants, they make up the 28 bytes after the header.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12);// Unknown

        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
