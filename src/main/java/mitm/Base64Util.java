package mitm;

public class Base64Util {

    /**
     * Decodes Base64 text held in the whole array.
     *
     * @param arr
     * @return byte[] decoded or null if the text holds an invalid character
     */
    public static byte[] decode (byte[] arr) {
        // arr must not be null.
        return decode(arr, arr.length);
    }

    /**
     * Decodes Base64 text to the original byte[] data held in
     * the message
     *
     * @param arr
     * @return byte[] decoded or null if the text holds an invalid character
     */
    public static byte[] decode (byte[] arr, int arrLen) {
        // Output size is three bytes per four input characters, counting whitespace and padding,
        // and is trimmed at the end.
        int len = (arrLen / 4) * 3;
        byte[] b = new byte[len];

        if (len == 0)
            return new byte[0];

        int padCount = 0;
        byte[] encodedArr = arr;
        int bitBuf = 0;
        int bitsRead = 0;
        int bytesRead = 0;
        // Strip trailing whitespace and padding, counting the padding characters
        while (true) {
            // Strips trailing whitespace and '=' from the end, counting the pad characters.
            byte c = encodedArr[arrLen - 1];
            if ((c == '\n') || (c == '\r') || (c == ' ') || (c == '\t')) {
                arrLen--;
            } else if (c == '=') {
                padCount++;
                arrLen--;
            } else {
                break;
            }
        }

        for (int i = 0; i < arrLen; i++) {
            byte charInf = encodedArr[i];

            if ((charInf == '\n') || (charInf == '\r') || (charInf == ' ') || (charInf == '\t'))
                continue;

            bitBuf <<= 6;

            // Maps each character to its 6-bit value: 'a' minus 'G' gives 26, '0' plus 4 gives 52.
            if (charInf >= 'A' && charInf <= 'Z')
                charInf -= 'A';
            else if (charInf >= 'a' && charInf <= 'z')
                charInf -= 'G';
            else if (charInf >= '0' && charInf <= '9')
                charInf += 4;
            else if (charInf == '+')
                charInf = 62;
            else if (charInf == '/')
                charInf = 63;
            else
                return null;

            bitBuf |= (charInf & 0xFF);

            // Every fourth character completes 24 bits, which are written as three bytes.
            if ((bitsRead % 4) == 3) {
                b[bytesRead++] = (byte) ((bitBuf & 0xFF0000) >> 16);
                b[bytesRead++] = (byte) ((bitBuf & 0xFF00) >> 8);
                b[bytesRead++] = (byte) (bitBuf & 0xFF);
            }
            bitsRead++;
        }

        if (padCount > 0) {
            // Shifts in zero bits for the missing characters; one pad yields two bytes, two pads
            // yield one.
            bitBuf = bitBuf << 6 * padCount;
            b[bytesRead++] = (byte) ((bitBuf & 0xFF0000) >> 16);
            if (padCount == 1)
                b[bytesRead++] = (byte) ((bitBuf & 0xFF00) >> 8);
        }

        byte[] result = new byte[bytesRead];
        System.arraycopy(b, 0, result, 0, bytesRead);
        return result;
    }

}
