/*
 * Converts between ImportedToken objects and rows of the tokens table. On write, the root seed is
 * decrypted from its SecretBuffer and encrypted again under the secret read from the
 * DeviceKeyStore. It is stored alongside an HMAC-SHA256, keyed by that same secret, over the
 * serialized metadata and the encrypted seed. On read, the seed is decrypted into a new
 * SecretBuffer, the token is rebuilt, and the HMAC is recomputed and compared with the stored one.
 * A row altered outside this code, or read under a different device secret, therefore fails with
 * DecryptFailException.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.ImportedToken;

import java.util.Arrays;
import java.util.Vector;

public class TokenRecordMapper {
	private DeviceKeyStore deviceInfo;
	
	/**
	 * Only the DeviceKeyStore is kept, and the secret it supplies is read again for each encrypt,
	 * decrypt and hash.
	 */
	public TokenRecordMapper(Context context, DeviceKeyStore deviceInfo) throws InvalidParameterException {
		if(context == null) 
			throw new InvalidParameterException();
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * Throws InvalidParameterException for a null token or seed, and when the metadata cannot be
	 * serialized. The result depends on the metadata and on the seed bytes exactly as given; both
	 * callers pass the seed in encrypted form.
	 */
	private byte[] computeHash(ImportedToken token, byte[] rootSeed) 
	    throws CryptoInitializationException, InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException {
		HmacSha256 hmac;
		byte[] metadata;
		
		if(token == null || rootSeed == null)
			throw new InvalidParameterException();
		
		hmac = new HmacSha256(deviceInfo.readSecret());
		try {
			metadata = token.getMetadata().serialize();
		} catch (SerializationException e) {
			throw new InvalidParameterException();
		}
		hmac.update(metadata);
		hmac.update(rootSeed);
		return hmac.doFinal();
	}
	
    /**
     * The cursor must sit on a row. Null columns fall back to 0 for numbers and to null for
     * strings and blobs.
     */
    private ImportedToken readRow(Cursor cursor) 
        throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        String cnickname = null, cserialNumber = null, cdeviceBindingData = null;
        long cexpiryDate;
        int cpinType, cprnPeriod, cprnLength, cotpMode;
        byte[] crootSeed = null, cnumber = null, chash;
        SecretBuffer rootBuf = null;
        ImportedToken token;
        
        if(cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
        	throw new InvalidParameterException();
                
        if (!cursor.isNull(TokenColumn.NICKNAME.getIndex())) 
            cnickname = cursor.getString(TokenColumn.NICKNAME.getIndex());
        if (!cursor.isNull(TokenColumn.SERIAL_NUMBER.getIndex())) 
            cserialNumber = cursor.getString(TokenColumn.SERIAL_NUMBER.getIndex());
        if (!cursor.isNull(TokenColumn.EXPIRATION_DATE.getIndex())) 
            cexpiryDate = cursor.getLong(TokenColumn.EXPIRATION_DATE.getIndex());
        else
        	cexpiryDate = 0;
        if (!cursor.isNull(TokenColumn.PIN_TYPE.getIndex())) 
            cpinType = cursor.getInt(TokenColumn.PIN_TYPE.getIndex());
        else
        	cpinType = 0;
        if (!cursor.isNull(TokenColumn.PRN_PERIOD.getIndex())) 
            cprnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD.getIndex());
        else
        	cprnPeriod = 0;
        if (!cursor.isNull(TokenColumn.PRN_LENGTH.getIndex())) 
            cprnLength = cursor.getInt(TokenColumn.PRN_LENGTH.getIndex());
        else
        	cprnLength = 0;
        // A null seed column leaves rootBuf and crootSeed null, so the hash step later throws
        // InvalidParameterException for that row.
        if (!cursor.isNull(TokenColumn.ROOT_SEED.getIndex())) { 
            crootSeed = cursor.getBlob(TokenColumn.ROOT_SEED.getIndex());
            cnumber = CryptoManager.getInstance().decrypt(crootSeed, deviceInfo.readSecret());
            rootBuf = new SecretBuffer(cnumber); 
        }
        if (!cursor.isNull(TokenColumn.OTP_MODE.getIndex())) 
            cotpMode = cursor.getInt(TokenColumn.OTP_MODE.getIndex());
        else
        	cotpMode = 0;
        if (!cursor.isNull(TokenColumn.DEVICE_BINDING_DATA.getIndex())) 
        	cdeviceBindingData = cursor.getString(TokenColumn.DEVICE_BINDING_DATA.getIndex());
        
        if (!cursor.isNull(TokenColumn.TOKEN_HASH.getIndex())) 
        	chash = cursor.getBlob(TokenColumn.TOKEN_HASH.getIndex());
        else
        	chash = null;

        token = new ImportedToken(rootBuf, 
        		cnickname, 
        		cserialNumber, 
        		cexpiryDate, 
        		cprnLength, 
        		cprnPeriod, 
        		cotpMode, 
        		cpinType, 
        		cdeviceBindingData);
        
        // The hash is computed over the ciphertext as it was read, so this step must run before
        // SecretBuffer.wipe is applied to that array.
        byte[] readHash = computeHash(token, crootSeed);        
        SecretBuffer.wipe(crootSeed);
        
        // validate HMAC
        if(!Arrays.equals(chash, readHash)) 
        	throw new DecryptFailException();

        return token;
    }

    /**
     * Walks every row starting from the first. An exception on any row aborts the whole read and
     * returns no tokens. A null or empty cursor is rejected instead of yielding an empty Vector.
     */
    public Vector readTokens(Cursor cursor)
        throws InvalidParameterException  , EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException{
        Vector tokens;
        ImportedToken token;

        if(cursor == null || cursor.getCount() == 0) 
        	throw new InvalidParameterException();
        
        cursor.moveToFirst();
        tokens = new Vector();

        do {
            token = readRow(cursor);
            tokens.add(token);
        } while (cursor.moveToNext());

        return tokens;
    }

    /**
     * Reads only the row the cursor is on, so the caller must position it first.
     */
    public ImportedToken readToken(Cursor cursor)
        throws InvalidParameterException , EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
    	if(cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
    		throw new InvalidParameterException();
        return readRow(cursor);
    }

    public void writeValues(ImportedToken token, ContentValues values)
        throws InvalidParameterException , DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
    	byte[] trueBin, cipheredBin, hash;
        
    	if(values == null || token == null)
    		throw new InvalidParameterException();
    	
        values.put(TokenColumn.SERIAL_NUMBER.getColumnName(), token.getMetadata().getSerialNumber());
        values.put(TokenColumn.NICKNAME.getColumnName(), token.getMetadata().getNickname());
        values.put(TokenColumn.EXPIRATION_DATE.getColumnName(), token.getMetadata().getExpirationDate());
        values.put(TokenColumn.PIN_TYPE.getColumnName(), token.getMetadata().getType());
        values.put(TokenColumn.PRN_PERIOD.getColumnName(), token.getMetadata().getInterval());
        values.put(TokenColumn.PRN_LENGTH.getColumnName(), token.getMetadata().getLength());
        // The plaintext seed lives only between decrypt and wipe. The hash then covers the
        // encrypted bytes, the same bytes readRow later hashes from the ROOTSEED column.
        trueBin = token.getRootSeed().decrypt();
        cipheredBin = CryptoManager.getInstance().encrypt(trueBin, deviceInfo.readSecret());
        SecretBuffer.wipe(trueBin);
        hash = computeHash(token, cipheredBin);
        values.put(TokenColumn.ROOT_SEED.getColumnName(), cipheredBin); 
        values.put(TokenColumn.OTP_MODE.getColumnName(), token.getMetadata().getMode());
        values.put(TokenColumn.DEVICE_BINDING_DATA.getColumnName(), token.getMetadata().getDeviceBindingData());
        values.put(TokenColumn.TOKEN_HASH.getColumnName(), hash);
    }
}
