package codec;

import java.util.Base64;

/**
 * Base64 decoding of the values in token files; line breaks and other whitespace are skipped.
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
