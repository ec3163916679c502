/*
 * Declares a store of ImportedToken records looked up by serial number, which is passed as a plain
 * Object. All methods except removeToken declare the crypto and device-ID exceptions, so reading
 * or writing a record may need encryption and the device's IDs.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * Persistent store of imported tokens, keyed by serial number.
 */
public interface TokenStorage {
    ImportedToken getToken(Object serialNumber) throws InvalidParameterException, TokenNotFoundException,
            DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException,
            DeviceIDInaccessibleException;

    void replaceAllTokens(ImportedToken token) throws InvalidParameterException, DatabaseException,
            DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

    /** The metadata of every stored token. */
    Enumeration getTokens() throws InvalidParameterException, DatabaseException, EncryptFailException,
            DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

    /**
     * Unlike getToken and updateToken, it declares no TokenNotFoundException, so an unknown serial
     * is not a checked failure here.
     */
    void addToken(ImportedToken token) throws InvalidParameterException, DatabaseException, DecryptFailException,
            EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

    /**
     * Declares no crypto or device-ID exceptions, so an implementation cannot report those checked
     * failures when removing a token.
     */
    void removeToken(Object serialNumber) throws InvalidParameterException, TokenNotFoundException, DatabaseException;

    void updateToken(Object serialNumber, ImportedToken token) throws InvalidParameterException,
            TokenNotFoundException, DatabaseException, EncryptFailException, DecryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException;
}
