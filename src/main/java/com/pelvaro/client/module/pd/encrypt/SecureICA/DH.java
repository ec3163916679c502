/*
 * Runs a Diffie-Hellman exchange through JSAFE. The constructor loads BER-encoded group
 * parameters, generatePublicKey creates the agreement and returns this side's public value, and
 * computeSharedSecret combines it with the peer's value and clears the sensitive data.
 * generatePublicKey must come first, since the agreement object is only created there. Each caught
 * JSAFE exception is rethrown as CryptoException.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyAgree;
import com.rsa.jsafe.JSAFE_Parameters;

class DH {
    private byte[] peerPublicValue;
    private JSAFE_Parameters parameters;
    private JSAFE_KeyAgree agreement;
    private RNG randomNumbers;
    
    /**
     * The peer's public value is kept for computeSharedSecret; a bad parameter set makes
     * construction fail.
     */
    DH(final byte[][] array, final byte[] peerPublicValue, final RNG randomNumbers) throws CryptoException {
        this.parameters = null;
        this.agreement = null;
        this.randomNumbers = null;
        this.peerPublicValue = peerPublicValue;
        this.randomNumbers = randomNumbers;
        try {
            (this.parameters = JSAFE_Parameters.getInstance("DH", "Java")).setParameterData("DHParametersBER", array);
        }
        catch (JSAFE_Exception ex) {
            throw new CryptoException("Couldn't initialise Diffie-Hellman key exchange", ex);
        }
    }
    
    byte[] computeSharedSecret() throws CryptoException {
        byte[] array;
        if (this.randomNumbers == null) {
            throw new CryptoException("RNG failed to construct");
        }
        if (this.parameters == null) {
            throw new CryptoException("Key agreement failed");
        }
        try {
            array = this.agreement.keyAgreePhase2(this.peerPublicValue, 0, this.peerPublicValue.length);
            this.parameters.clearSensitiveData();
            this.agreement.clearSensitiveData();
        }
        catch (JSAFE_InvalidUseException ex) {
            throw new CryptoException("Couldn't calculate shared secret", ex);
        }
        return array;
    }
    
    byte[] generatePublicKey() throws CryptoException {
        try {
            this.agreement = JSAFE_KeyAgree.getInstance("DH", "Java");
            // The RNG's generator is the randomness source for this side's private value.
            this.agreement.keyAgreeInit(this.parameters, this.randomNumbers.getGenerator());
            return this.agreement.keyAgreePhase1();
        }
        catch (JSAFE_Exception ex) {
            throw new CryptoException("Couldn't generate public key", ex);
        }
    }
}
