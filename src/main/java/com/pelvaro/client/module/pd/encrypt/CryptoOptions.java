/*
 * Supplies matching arrays of encryption level labels and their numeric level codes.
 */
package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

public interface CryptoOptions {
    String[] getEncryptionStrings(ResourceBundle resourceBundle);
    int[] getEncryptionValues();
}
