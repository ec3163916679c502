/*
 * Full option set with four level codes, 0, 1, 2 and 5, paired in order with labels for none,
 * basic, RC5 login and RC5. INIT_MARKER is assigned in a static block, so it is not a compile-time
 * constant, and reading it from another class forces this class to load and initialise.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.CryptoOptions;

import java.util.ResourceBundle;

public class DHRC5Options implements CryptoOptions {
    public static final int INIT_MARKER;
    private static final int[] ENCRYPTION_VALUES;
    
    static {
        INIT_MARKER = 0;
        ENCRYPTION_VALUES = new int[] { 0, 1, 2, 5 };
    }
    
    /**
     * Ignores its byte argument and returns a new DomesticDHConstants on each call.
     */
    DiffieHellmanConstants createConstants(final byte b) throws CryptoException {
        return new DomesticDHConstants();
    }
    
    @Override
    public final String[] getEncryptionStrings(final ResourceBundle resourceBundle) {
        return new String[] { resourceBundle.getString("ENCRYPTION_NONE"), resourceBundle.getString("ENCRYPTION_BASIC"), resourceBundle.getString("ENCRYPTION_RC5_128_LOGIN"), resourceBundle.getString("ENCRYPTION_RC5_128") };
    }
    
    /**
     * Returns the shared static array, so a caller that changes it changes the values every caller
     * sees.
     */
    @Override
    public final int[] getEncryptionValues() {
        return DHRC5Options.ENCRYPTION_VALUES;
    }
}
