package com.pelvaro.cck.jce;

/**
 * The digests that the kit's signatures hash with before signing.
 */
public final class CommonDigest {
    private CommonDigest() {
    }

    public enum DigestType {
        MD5, SHA1, SHA224, SHA256, SHA384, SHA512
    }
}
