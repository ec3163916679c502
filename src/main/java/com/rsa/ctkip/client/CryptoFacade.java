package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class CryptoFacade implements CryptoEngine {
	private CryptoEngine delegate;
	private static CryptoFacade instance;

	/**
	 * Private constructor; use {@link #getInstance}.
	 *
	 */
	private CryptoFacade() {
	}

	/**
	 * This method provides a static getter for a singleton instance of the
     * {@code CryptoFacade} object.
	 *
	 * @return An instance of the {@code CryptoFacade}
	 */
	public static synchronized CryptoFacade getInstance() {
		if (instance == null) {
			instance = new CryptoFacade();
		}
		return instance;
	}
	
	@Override
	/**
	 * This method determines if a delegate is set and available.
	 *
	 * @return A boolean "true" value is returned if the delegate has been
     * set and is available. "False" is returned otherwise.
	 *
	 * @see CryptoFacade#initialize
     * @see CryptoEngine#isAvailable
	 */
	public boolean isAvailable() {
		boolean isAvailable = (delegate != null);
		if (isAvailable == false){
			return isAvailable;
		}
		else{
			 return true == delegate.isAvailable() ;
	
		}
	}
	/**
	 * The method supports setup of a delegate when no available one is set.
	 *
	 * @param delegate A CryptoEngine instance
	 *
	 * @throws CryptoInitializationException this exception is thrown if
	 * an available delegate has already been set.
	 *
	 * @see CryptoFacade
	 */
	public void setDelegate(CryptoEngine delegate) throws CryptoInitializationException{
		// an available delegate cannot be replaced
		if (isAvailable()) {
			throw new CryptoInitializationException();
		}
		// the facade never delegates to itself
		if (delegate != this) {
			this.delegate = delegate;
		}
	}

	@Override
	/**
	 * This method calls the {@code initialize} function of the runtime-set
     * delegate.
	 *
	 * @param nonce The client nonce passed to the delegate
	 *
	 * @throws CryptoInitializationException if {@code setDelegate} has not
     * been called to provide a delegate.
	 */
	public void initialize(byte[] nonce) throws EncryptFailException, CryptoInitializationException {
		if (delegate == null){
			throw new CryptoInitializationException();
		} else {
			delegate.initialize(nonce);
		}
	}

	@Override
	/**
	 * This method encrypts the nonce with the RSA public key given by
	 * modulus and exponent, using the delegate provided to
	 * {@code setDelegate}.
	 *
	 * @param nonce The nonce to encrypt
	 *
	 * @param rsaModulus The modulus of the RSA key
	 * 
	 * @param rsaExponent The exponent of the RSA key
	 *
	 * @throws InvalidParameterException This exception is thrown if 
	 * either the <code>rsaModulus</code> or <code>rsaExponent</code> value passed
	 * is null.
	 *
	 * @throws CryptoInitializationException if a delegate has not been set
	 *
	 * @return The encrypted nonce
	 */
	public byte[] encryptWithKeys(byte[] nonce, BigNumber rsaModulus, BigNumber rsaExponent)
		throws InvalidParameterException, CryptoInitializationException{
		
		if(rsaModulus == null || rsaExponent == null)
			throw new InvalidParameterException();
		else if (delegate==null)
			throw new CryptoInitializationException();
		else
			return delegate.encryptWithKeys(nonce, rsaModulus, rsaExponent);		
	}
}
