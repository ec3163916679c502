/*
 * Defines the pluggable engine that CryptoManager both implements and forwards each call to.
 * AndroidSecurIDLib installs its TokenCodec as that engine.
 */
package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Symmetric operations and device listing, used through the CryptoManager class.
 */
public interface CryptoEngine {
    
    public byte[] encrypt(byte[] plaintext, byte[] key) throws EncryptFailException, InvalidParameterException;
    public byte[] decrypt(byte[] ciphertext, byte[] key) throws DecryptFailException, InvalidParameterException;
    /**
     * SecretBuffer calls this on freshly allocated key buffers and as the last step of wiping an
     * array.
     */
    public void   wipeKey(byte[] key) throws InvalidParameterException, EncryptFailException;
    public Vector listDevices() throws DeviceIDInaccessibleException;
    
}
