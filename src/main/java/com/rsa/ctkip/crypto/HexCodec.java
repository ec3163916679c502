package com.rsa.ctkip.crypto;

/**
 * Hexadecimal text for the binary fields of CT-KIP messages.
 */
public final class HexCodec {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexCodec() {
    }

    /** The bytes of a hex string (whitespace ignored), or null when it is not hex. */
    public static byte[] decode(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Hex of the bytes, left-padded with zero bytes to at least minBytes bytes. */
    public static String encode(byte[] data, int minBytes) {
        StringBuilder b = new StringBuilder();
        for (int i = data.length; i < minBytes; i++) {
            b.append("00");
        }
        for (byte x : data) {
            b.append(DIGITS[(x >> 4) & 0xf]).append(DIGITS[x & 0xf]);
        }
        return b.toString();
    }
}
