package com.rsa.jsafe;

/**
 * DER encoding of algorithm identifiers.
 */
final class JA_AlgID {
    private JA_AlgID() {
    }

    /**
     * The DER AlgorithmIdentifier (SEQUENCE of OID and parameters) of the named algorithm. The
     * parameters are the len bytes of params at offset, already DER; none gives a NULL. The two
     * int arguments are the caller's object-type codes and are not part of the encoding.
     */
    static byte[] derEncodeAlgID(String algorithm, int objectType, int subType, byte[] params, int offset, int len)
            throws JSAFE_Exception {
        byte[] oid;
        if ("SHA1".equals(algorithm)) {
            oid = new byte[]{0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A};
        } else {
            throw new JSAFE_Exception("Unknown algorithm: " + algorithm);
        }
        byte[] parameters = params == null ? new byte[]{0x05, 0x00} : java.util.Arrays.copyOfRange(params, offset, offset + len);
        int bodyLength = oid.length + parameters.length;
        if (bodyLength > 127) {
            throw new JSAFE_Exception("Parameters too long");
        }
        byte[] out = new byte[2 + bodyLength];
        out[0] = 0x30;
        out[1] = (byte) bodyLength;
        System.arraycopy(oid, 0, out, 2, oid.length);
        System.arraycopy(parameters, 0, out, 2 + oid.length, parameters.length);
        return out;
    }
}
