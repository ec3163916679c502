/*
 * Keeps a byte array only in encrypted form through the shared CryptoManager: the constructor
 * encrypts the data under a per-instance key, and decrypt() reverses it. That key is created on
 * first use and kept wrapped under a key expanded from a separate buffer; later uses unwrap it. If
 * no engine is set, CryptoManager returns null, so encryptedData stays null and decrypt returns
 * null.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class SecretBuffer {
    private byte[]                   encryptedData, wrappedKey, plainBuffer;
    private int                      dataLength = 0;
    /**
     * Shared by all instances and fetched on the first init.
     */
    private static CryptoManager provider;
        
    public SecretBuffer(byte[] data) throws EncryptFailException, InvalidParameterException {
        init(data);
    }
    
    private void encryptData(byte[] data) throws EncryptFailException, InvalidParameterException {
        try {
            if((null != provider) && (null != data)) {
                encryptedData = provider.encrypt(data, deriveKey());
            }
        } catch (DecryptFailException e) {
            throw new EncryptFailException();
        }
    }
    
    private byte[] decryptData() throws DecryptFailException, InvalidParameterException {
        try {
            byte[] result = null;
            
            if((null != encryptedData) && (null != provider)) {
                result = provider.decrypt(encryptedData, deriveKey());
            }
            
            return result;
        } catch (EncryptFailException e) {
            throw new DecryptFailException();
        }
    }
    
    /**
     * Afterwards decrypt returns null, because encryptedData is null.
     */
    public void destroy() throws InvalidParameterException, EncryptFailException {
        wipe(encryptedData);
        wipe(wrappedKey);
        encryptedData = null;
        wrappedKey    = null;
    }
    
    private int keyLength() {
        return 401; 
    }
    
    // The first call creates a fresh key and stores it wrapped; later calls unwrap it.
    private byte[] deriveKey() throws EncryptFailException, InvalidParameterException, DecryptFailException {
        byte[] result = null;
        
        if((null == wrappedKey)) {
            if(null != provider) {
                // plainBuffer is kept so each later call can expand the same unwrapping key again.
                plainBuffer = new byte[keyLength()];
                provider.wipeKey(plainBuffer);
                byte[] rawIdent = new byte[144];
                provider.wipeKey(rawIdent);
                byte[] intermediate = provider.expandKey(plainBuffer);
                wrappedKey = provider.encrypt(rawIdent, intermediate);
                // The first call returns rawIdent directly instead of decrypting the wrapped copy.
                result = rawIdent;
            }
        } else {
            byte[] intermediate = provider.expandKey(plainBuffer);
            result = provider.decrypt(wrappedKey, intermediate);            
        }
        
        return result;
    }
    
    public byte[] decrypt() throws DecryptFailException, InvalidParameterException {
        return decryptData();
    }
    
    private void init(byte[] data) throws EncryptFailException, InvalidParameterException {
        if(null == provider) {
            provider = CryptoManager.getInstance();
        }
        if(null != data) {
            dataLength = data.length;
            encryptData(data);
        }
    }
    
    /**
     * Overwrites the array with zeros, then with 0xFF bytes, then passes it to the engine's
     * wipeKey; each step skips a null array.
     */
    public static void wipe(byte[] data) throws InvalidParameterException, EncryptFailException {
        zeroFill(data);
        onesFill(data);
        release(data);
    }
    
    private static void release(byte[] key) throws InvalidParameterException, EncryptFailException {
        if((null != key) && (null != provider)) {
            provider.wipeKey(key);
        }        
    }
    
    private static void zeroFill(byte[] data) {
        if(null!=data) {
            int len = data.length;
            for(int i = 0 ; i < len ; i++) {
                data[i] = 0;
            }
        }
    }
    
    private static void onesFill(byte[] data) {
        if(null!=data) {
            int len = data.length;            
            for(int i = 0 ; i < len ; i++) {
                data[i] = -1;
            }
        }
    }
}
