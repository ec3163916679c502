package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.crypto.engine.CryptoMarker;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenStore;
import com.rsa.securidlib.xml.XmlReader;

/**
 * Imports an XML token file (*.sdtid) into an ImportedToken, and stores the ImportedToken cache in
 * a Tokenstore.
 * 
 * <pre>
 * Usage:
 * 
 * TokenImporter importer = new TokenImporter(mRecordReader, mCryptoSuite, mCryptoEngine, mTokenStore);
 * SecretBuffer sb = new SecretBuffer(...);
 * 
 * byte[] tokenBytes = .... // (token file data);
 * 
 * ImportedToken importedToken = importer.importToken(tokenBytes, sb);
 * </pre>
 */
public class TokenImporter {
	private XmlReader m_XmlReader;
	private CryptoMarker m_cryptoSuite;
	private CryptoEngine m_cryptoEngine;
	private TokenStore m_tokenStore;

	/**
	 * Constructor takes an XmlReader, a CryptoMarker, a CryptoEngine, and a TokenStore.
	 * 
	 * @param XmlReader
	 *            The XmlReader that will be used to parse the incoming data; must be a RecordSource.
	 * @param cryptoSuite
	 *            The CryptoMarker to be used for calls that require one; must be a CryptoSuite.
	 * @param cryptoEngine
	 *            The CryptoEngine that will be set into the CryptoManager.
	 * @param tokenStore
	 *            The TokenStore to be used for the initialization of the ImportedToken cache.
	 * @exception InvalidParameterException
	 *                If any parameter is null or of the wrong type.
	 */
	public TokenImporter(XmlReader XmlReader, CryptoMarker cryptoSuite, CryptoEngine cryptoEngine, TokenStore tokenStore) throws InvalidParameterException
	{
		if (XmlReader == null || cryptoSuite == null || cryptoEngine == null || tokenStore == null ||
			!(cryptoSuite instanceof CryptoSuite) || !(XmlReader instanceof RecordSource)) {
			throw new InvalidParameterException();
		}
		m_XmlReader = XmlReader;
		m_cryptoSuite = cryptoSuite;
		m_cryptoEngine = cryptoEngine;
		m_tokenStore = tokenStore;
	}

	/**
	 * Will use the input XmlReader to process the given token buffer, create an ImportedToken
	 * cache, and store that ImportedToken cache in the input TokenStore.
	 * 
	 * @param token
	 *            The byte array representing the contents of the input token file.
	 * @param storagePassword
	 *            A SecretBuffer representing the password to be associated with the
	 *            ImportedToken cache.
	 * @return A reference to the ImportedToken created.
	 * @exception InvalidParameterException
	 *                If token is null, empty, or storagePassword is null.
	 * @exception TokenImportFailureException
	 *                If the import cannot be processed.
	 * @exception UnsupportedTokenFormatException
	 *                If the token record is not supported by this library.
	 * @exception WrongFormFactorException
	 *                If the token's form factor is not supported by this library.
	 * @exception SdtidFileParseException
	 *                If an error occurs during the parsing of the XML file.
	 * @exception DeviceIDInaccessibleException
	 *                If the device ID cannot be accessed.
	 * @exception InvalidDeviceBindingException
	 *                If the token is invalid for this device.
	 * @exception ExpiredTokenException
	 *                If the token has expired.
	 * @exception DecryptFailException
	 *                If an error occurs in decrypting a token attribute value.
	 */
	public ImportedToken importToken(byte[] token, SecretBuffer storagePassword) throws
		InvalidParameterException, TokenImportFailureException,
		UnsupportedTokenFormatException, WrongFormFactorException,
		SdtidFileParseException, DeviceIDInaccessibleException,
		InvalidDeviceBindingException, ExpiredTokenException,
		DecryptFailException
	{
		try {
			// Validate our input
			if (token == null || token.length == 0 || storagePassword == null)
			{
				throw new InvalidParameterException();
			}

			// Set up the token handlers.
			CryptoSuite cryptoSuite = (CryptoSuite)m_cryptoSuite;

			TokenFileReader tProc = new TokenFileReader(token, (RecordSource)m_XmlReader);
			TokenProcessor celt = new TokenProcessor(tProc, cryptoSuite);
			celt.verifyToken(storagePassword);
			celt.verifySignatures();

			String serialNumber = tProc.getSerialNumber();

			if (serialNumber == null) {
				serialNumber = "";
			}
			// Get the settings we need.
			String seedB64 = tProc.getTokenId();
			long expireTime = tProc.getExpireTime();
			int interval = tProc.getInterval();
			int digits = tProc.getDigits();
			int func = tProc.getFunction();
			int promptType = tProc.getPromptType();
			int bindNum = tProc.getFormatVersion();
			int devFormFactor = tProc.getFormFactor();

			String name = tProc.getName();
			if (name == null) {
				name = "";
			}

			// Decrypt the seed.
			byte[] seedBytes = celt.decryptSeed(tProc.getEncryptedSeed(), seedB64, storagePassword);

			// Initialize the CryptoEngine, if not already set.
			CryptoManager manager = CryptoManager.getInstance();
			if (!manager.isEngineSet()) {
				try {
					manager.setEngine(m_cryptoEngine);
				} catch (CryptoInitializationException e) {
					// Initialization failures are ignored here.
				}
			}

			// Wrap the seed in a SecretBuffer, then wipe the plain copy.
			SecretBuffer sb = new SecretBuffer(seedBytes);
			SecretBuffer.wipe(seedBytes);

			// Check the token's version against our version.
			if (bindNum != 1) {
				throw new UnsupportedTokenFormatException();
			}

			// Check the token's form factor against our supported formats.
			if (1 != devFormFactor) {
				throw new WrongFormFactorException();
			}

			if (serialNumber != null && serialNumber.length() > 32)
			{
				serialNumber = serialNumber.substring(0, 32);
			}

			ImportedToken importedToken = new ImportedToken(sb, name, serialNumber, expireTime,
					digits, interval, func, promptType, tProc.getDeviceBinding());

			m_tokenStore.validate(importedToken);

			return importedToken;
		}
		catch (EncryptFailException e) {
			throw new TokenImportFailureException();
		} catch (XmlParseException e) {
			throw new SdtidFileParseException();
		}

	}
}
