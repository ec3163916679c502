/*
 * Turns each pair of letter bytes into one byte, high nibble first, with each letter minus 'A', so
 * "OE" gives 0xE4.
 */
package com.pelvaro.client.Receiver.util;

public class HexDecoder {
    public static byte[] decodeHex(byte[] data) {
        byte[] dataArr = new byte[(data.length / 2)];
        for (int i = 0; i < dataArr.length; i++) {
            dataArr[i] = (byte) (((data[2 * i] - 65) << 4) + (data[(2 * i) + 1] - 65));
        }
        return dataArr;
    }
}
