package com.rsa.securidlib.android.crypto;

import com.rsa.common.exceptions.RandomGenerationException;
import com.rsa.securidlib.android.device.AndroidStorage;
import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.digest.Digest;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Android implementation of the crypto engine: AES encryption and decryption, wiping of keys with random
 * bytes, and chain hashes of the device IDs.
 */
public class TokenCodec implements CryptoEngine {

    private AesCipher cipher;
    private SecureRandomSource random;
    private AndroidStorage deviceSource;
    

    /**
     * Creates a new instance of the TokenCodec with the given block operation mode and padding mode.
     * 
     * @param deviceSource a source of DeviceIDs
     * @param mode The mode for block operation
     * @param padding The padding scheme
     * @throws InvalidParameterException if deviceSource is null or there is a problem initializing the AesCipher.
     */
    public TokenCodec(AndroidStorage deviceSource, CipherMode mode, PaddingMode padding) throws InvalidParameterException {
        if (deviceSource == null) {
            throw new InvalidParameterException();
        }
        cipher = new AesCipher(mode, padding);
        random = SecureRandomSource.getInstance();
        this.deviceSource = deviceSource;
    }

    /**
     * Applies a chained hash to a given device ID (upper-cased). The chained hash is implemented as follows:
     * hash0 = H(device_id), hash1 = H(device_id || hash0), chain hash = H(device_id || hash1)
     * 
     * @param device_id The device ID of the device
     * @return The chain hash for the device ID
     */
    private byte[] chainHash(String device_id) {
    	// Worked example: for id "ab", id_bytes is "AB" in the default encoding; hash0 = H("AB"),
    	// hash1 = H("AB" || hash0), and the result is H("AB" || hash1). Upper-casing makes "ab"
    	// and "AB" give the same hash.
    	byte[] hash0;
    	byte[] hash1;
    	byte[] chain_hash;
        StringBuffer id_buf = new StringBuffer().append(device_id.toUpperCase());
        Digest hasher = new Digest();
        byte[] id_bytes = id_buf.toString().getBytes();
        hash0 = hasher.digest(id_bytes);
        // Construct buffer
        byte[] interim_buf = new byte[id_bytes.length + hash0.length];
        System.arraycopy(id_bytes, 0, interim_buf, 0, id_bytes.length);
        System.arraycopy(hash0, 0, interim_buf, id_bytes.length, hash0.length);
        hash1 = hasher.digest(interim_buf);
        byte[] interim_buf2 = new byte[id_bytes.length + hash1.length];
        System.arraycopy(id_bytes, 0, interim_buf2, 0, id_bytes.length);
        System.arraycopy(hash1, 0, interim_buf2, id_bytes.length, hash1.length);
        chain_hash = hasher.digest(interim_buf2);
        // Intermediates are wiped after use; a wipe failure is ignored so the hash is still
        // returned.
        try{
        	SecretBuffer.wipe(id_bytes);
        	SecretBuffer.wipe(hash0);
        	SecretBuffer.wipe(interim_buf);
        	SecretBuffer.wipe(hash1);
        	SecretBuffer.wipe(interim_buf2);
        }catch(SecurIDLibException SBE){
        	
        }    
        return chain_hash;
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, byte[] key) throws DecryptFailException, InvalidParameterException {
        return cipher.decrypt(ciphertext, key);
    }

    @Override
    public Vector listDevices() throws DeviceIDInaccessibleException {
    	if(null==this.deviceSource){
    		throw new DeviceIDInaccessibleException();
    	}
        HashMap idmap = deviceSource.getDeviceIds();
        // The order of entries follows HashMap key iteration and is not fixed. A null id keeps its
        // slot as a null entry, so the count matches the number of id types.
        Vector chain_hashes = new Vector(idmap.keySet().size());
        Set idmap_set = idmap.keySet();
        Iterator it = idmap_set.iterator();
        while (it.hasNext()) {
            Object idtype = it.next();
            String idnumber = (String) idmap.get(idtype);
            if (idnumber == null) {
                chain_hashes.add(null);
            } else {
                byte[] chainhash = chainHash(idnumber);
                chain_hashes.add(chainhash);
            }
        }
        return chain_hashes;
    }

    @Override
    public void wipeKey(byte[] key) throws EncryptFailException {
        // Null or empty keys are left as is. The key is overwritten in place with random bytes,
        // not zeros.
        if ((key != null) && (key.length != 0)) {
            try {
                random.fillRandom(key);
            } catch (RandomGenerationException e) {
                throw new EncryptFailException();
            }
        }
    }

    @Override
    public byte[] encrypt(byte[] plaintext, byte[] key)
        throws EncryptFailException, InvalidParameterException {
        return cipher.encrypt(plaintext, key);
    }

}
