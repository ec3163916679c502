package com.pelvaro.cck.jce;

import java.security.Provider;

/**
 * The crypto kit's JCE provider ("CitrixJCE"): its signatures, PKCS#12 PBE ciphers and RSA key
 * pair generator. The kit's random generator is offered only when asked for, so that a provider
 * put first does not take over every SecureRandom of the process.
 */
public final class CitrixJCE extends Provider {
    public CitrixJCE(boolean withRandom) {
        super("CitrixJCE", "1.0", "Crypto kit JCE provider");
        String signature = OpenSSLSignature.class.getName();
        for (String rsa : new String[] {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            put("Signature." + rsa + "withRSA", signature + "$Do_" + rsa + "_RSA");
            if (!rsa.equals("MD5")) {
                put("Signature." + rsa + "withECDSA", signature + "$Do_" + rsa + "_ECDSA");
            }
        }
        put("Signature.NONEwithECDSA", signature + "$Do_None_ECDSA");
        for (String dsa : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
            put("Signature." + dsa + "withDSA", signature + "$Do_" + dsa + "_DSA");
        }
        String pbe = OpenSSLPbeCipher.class.getName();
        put("Cipher.PBEWithSHA1AndDESede", pbe + "$DoPBE_SHA1_3DES");
        put("Cipher.PBEWithSHA1AndRC2_128", pbe + "$DoPBE_SHA1_RC2_128");
        put("Cipher.PBEWithSHA1AndRC2_40", pbe + "$DoPBE_SHA1_RC2_40");
        put("Cipher.PBEWithSHA256And256BitAES-CBC-BC", pbe + "$DoPBE_SHA256_AES256");
        put("KeyPairGenerator.RSA", OpenSSLRSAKeyPairGen.class.getName());
        if (withRandom) {
            put("SecureRandom.SHA1PRNG", OpenSSLRandom.class.getName());
        }
    }
}
