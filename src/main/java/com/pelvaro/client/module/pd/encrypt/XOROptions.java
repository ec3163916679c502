/*
 * Basic option set with only levels 0 and 1 and their None and Basic labels, which
 * SecureConfiguration falls back to when the JSAFE classes fail to load.
 */
package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

public class XOROptions implements CryptoOptions {
    @Override
    public String[] getEncryptionStrings(final ResourceBundle resourceBundle) {
        return new String[] { resourceBundle.getString("ENCRYPTION_NONE"), resourceBundle.getString("ENCRYPTION_BASIC") };
    }
    
    @Override
    public int[] getEncryptionValues() {
        return new int[]{0, 1};
    }
}
