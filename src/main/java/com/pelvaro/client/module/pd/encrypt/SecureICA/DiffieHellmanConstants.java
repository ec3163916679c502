/*
 * Gives key-exchange sizes: a default and a maximum prime size for each level byte, plus default
 * and maximum round counts and key lengths for data and authentication, each split into encrypt
 * and decrypt directions.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

interface DiffieHellmanConstants {
    int getDefaultPrimeSize(final byte level);
    
    int getMaximumPrimeSize(final byte level);
    
    /**
     * Round counts and key lengths take no level, unlike the prime sizes.
     */
    int getDefaultDataEncryptRounds();
    
    int getMaximumDataEncryptRounds();
    
    int getDefaultDataDecryptRounds();
    
    int getMaximumDataDecryptRounds();
    
    int getDefaultAuthEncryptRounds();
    
    int getMaximumAuthEncryptRounds();
    
    int getDefaultAuthDecryptRounds();
    
    int getMaximumAuthDecryptRounds();
    
    int getDefaultDataEncryptKeyLen();
    
    int getMaximumDataEncryptKeyLen();
    
    int getDefaultDataDecryptKeyLen();
    
    int getMaximumDataDecryptKeyLen();
    
    int getDefaultAuthEncryptKeyLen();
    
    int getMaximumAuthEncryptKeyLen();
    
    int getDefaultAuthDecryptKeyLen();
    
    int getMaximumAuthDecryptKeyLen();
}
