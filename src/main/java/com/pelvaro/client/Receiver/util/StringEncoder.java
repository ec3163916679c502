/*
 * Encodes a string as letters 'A' to 'P', four per character, chaining each byte through an XOR
 * with the previous result; null or empty input yields null.
 */
package com.pelvaro.client.Receiver.util;

public class StringEncoder {
    public static String encode(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        String dataStr = "";
        int serialNumber = 0;

        for (int i = 0; i < data.length(); i++) {
            char oneChar = data.charAt(i);
            int lowCharInt = oneChar & 0x00ff;
            int result = serialNumber ^ (lowCharInt ^ 0x00a5);
            // For "A" starting from serial 0, 0x41^0xa5 = 0xE4 gives "OE", and then 0xE4^0xa5 =
            // 0x41 gives "EB".
            dataStr = dataStr + (char) (((result >> 4) & 0x0f) + 65) + (char) ((result & 0x0f) + 65);

            int highCharInt = (oneChar >> 8) & 0xff;
            serialNumber = result ^ (highCharInt ^ 0x00a5);
            dataStr = dataStr + (char) (((serialNumber >> 4) & 0x0f) + 65) + (char) ((serialNumber & 0x0f) + 65);

        }
        return dataStr;
    }
}
