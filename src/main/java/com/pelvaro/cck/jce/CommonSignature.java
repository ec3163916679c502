/*
 * Serves each kit signature by forwarding every SPI call to a Signature from another JCE provider.
 * The constructor builds the standard algorithm name from key type and digest and binds the
 * delegate once. Init, update, sign and verify then act on the delegate's state in the caller's
 * order. Named parameters are refused.
 */
package com.pelvaro.cck.jce;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A signature of the kit: one key type with one digest (none for a null digest), handed on to the
 * Java platform's own signature of that name from the first provider other than the kit's.
 */
public class CommonSignature extends SignatureSpi {

    public enum SigType {
        RSA, DSA, ECDSA
    }

    /**
     * Bound once per instance; it holds the sign or verify state between calls.
     */
    private final Signature delegate;

    protected CommonSignature(SigType sigType, CommonDigest.DigestType digestType) throws NoSuchAlgorithmException {
        // SHA256 with RSA gives SHA256withRSA; a null digest with ECDSA gives NONEwithECDSA.
        String algorithm = (digestType == null ? "NONE" : digestType.name()) + "with" + sigType.name();
        delegate = platformSignature(algorithm);
    }

    private static Signature platformSignature(String algorithm) throws NoSuchAlgorithmException {
        // Providers are tried in preference order, skipping CitrixJCE, which registers these same
        // names. If none offers the algorithm, construction fails with NoSuchAlgorithmException.
        for (Provider provider : Security.getProviders()) {
            if (!(provider instanceof CitrixJCE) && provider.getService("Signature", algorithm) != null) {
                return Signature.getInstance(algorithm, provider);
            }
        }
        throw new NoSuchAlgorithmException(algorithm + " is not available");
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        delegate.initSign(privateKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        delegate.initSign(privateKey, random);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        delegate.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        delegate.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // Per the JCA contract, sign resets the delegate to its state after initSign, so it can
        // sign again with the same key.
        return delegate.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return delegate.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // The deprecated string-named parameters are not supported; both calls always throw.
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("No parameters");
    }
}
