package com.pelvaro.cck.jce;

import java.security.Provider;

/**
 * The crypto kit's JCE provider ("CitrixJCE"), over the native kit. The kit's random generator is
 * offered only when asked for, so that a provider put first does not take over every SecureRandom
 * of the process.
 */
public final class CitrixJCE extends Provider {
    public CitrixJCE(boolean withRandom) {
        super("CitrixJCE", "1.0", "Crypto kit JCE provider");
        if (withRandom) {
            put("SecureRandom.SHA1PRNG", OpenSSLRandom.class.getName());
        }
    }
}
