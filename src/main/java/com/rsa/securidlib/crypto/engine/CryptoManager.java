/*
 * Provides one shared instance that forwards encrypt, decrypt, wipeKey and listDevices to a single
 * engine installed once through setEngine, plus a hash-based key expansion. Until an engine is
 * set, each forwarded call does nothing and returns null where it has a result. Encrypt, decrypt
 * and wipeKey lock on the engine object, so the engine never runs two of these calls at once;
 * listDevices does not lock.
 */
package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.digest.Digest;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * The CryptoManager class is a helper class, used to centralize implementation of key expansion and serialize
 * access to the engine.
 */
public final class CryptoManager implements CryptoEngine {
    private static CryptoManager instance;
    private CryptoEngine engine;
    
    /**
     * The constructor is inaccessible
     */
    private CryptoManager() {
    }
    
    /**
     * Returns the singleton instance of this class
     * @return (Singleton) instance of this class
     */
    public static synchronized CryptoManager getInstance() {
        if (null == instance) {
            instance = new CryptoManager();
        }
        return instance;
    }
    
    /**
     * @param data key material
     * @return Expanded key, or null for empty input
     * @throws InvalidParameterException
     */
    public byte[] expandKey(byte[] data) throws InvalidParameterException {
        byte[] out = null;
        
        if(data.length > 715827882) { // 2^32/6
            throw new InvalidParameterException();
        }
        
        if(data.length>0) {
            Digest hasher = new Digest();
            int outLen = 0;
                        
            // d1 = H(data), followed by the first half of data
            byte[]  d1  = hasher.digest(data);
            outLen      = d1.length;
            int trunc   = data.length>>1;
            byte[] in   = new byte[outLen + trunc];        
            System.arraycopy(d1,    0, in, 0,      outLen);
            System.arraycopy(data, 0, in, outLen,  trunc);
            
            // d2 = H(previous), followed by data from (len - len/2 - 1) on
            byte[]  d2  = hasher.digest(in);
            outLen      = d2.length;
            trunc       = (data.length-(data.length>>1));
            in          = new byte[outLen + trunc];
            System.arraycopy(d2,            0, in, 0,      outLen);
            System.arraycopy(data, (data.length-(data.length>>1)-1), in, outLen, trunc);
            
            // d3 = H(previous), followed by data from len/4 to (len*3)/4
            byte[]  d3  = hasher.digest(in);
            outLen      = d3.length;
            trunc       = ((data.length*3)>>2)-(data.length>>2);
            in          = new byte[outLen + trunc];
            System.arraycopy(d3,    0, in, 0,       outLen);
            System.arraycopy(data, (data.length>>2), in, outLen, trunc);
            
            // K    = H(previous)
            out         = hasher.digest(in);
        }
        
        return out;
    }
    
    /**
     * Can be called once only. It refuses the manager itself, whose forwarded calls would recurse,
     * any second call, and null. Because of the check order, a second call with null reports
     * CryptoInitializationException rather than InvalidParameterException.
     */
    public void setEngine(CryptoEngine engine) throws InvalidParameterException, CryptoInitializationException {
        if(engine == this) {
            throw new CryptoInitializationException();
        }
        
        if(null != this.engine) {
            throw new CryptoInitializationException();
        }
        
        if(null == engine) {
            throw new InvalidParameterException();
        }
                
        this.engine = engine;
    }
    
    public boolean isEngineSet() {
        return (null != engine);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] key) throws DecryptFailException, InvalidParameterException {
        byte[] result = null;
        if(null != engine) {
            // The lock is on the engine object, so calls from all threads and all SecretBuffer
            // instances are serialised.
            synchronized (engine) {
                result = engine.decrypt(ciphertext, key);
            }
        }
        return result;
    }

    @Override
    public Vector listDevices() throws DeviceIDInaccessibleException {
        Vector result = null;
        if(null != engine) {
            result = engine.listDevices();
        }
        return result;
    }

    @Override
    public void wipeKey(byte[] key) throws InvalidParameterException, EncryptFailException {
        if(null != engine) {
            synchronized (engine) {
                engine.wipeKey(key);
            }
        }
    }

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] key) throws EncryptFailException, InvalidParameterException {
        byte[] result = null;
        if(null != engine) {
            synchronized (engine) {
                result = engine.encrypt(plaintext, key);
            }
        }
        return result;
    }
}
