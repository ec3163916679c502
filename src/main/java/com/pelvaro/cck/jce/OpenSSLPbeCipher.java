/*
 * Implements a JCE cipher engine for PKCS#12-style password-based encryption that buffers all
 * input and hands it in one piece to a native routine when the operation is finished. Each nested
 * subclass fixes one algorithm OID. Initialising with a PBEParameterSpec records the direction and
 * the key's encoded bytes, and builds an AlgorithmIdentifier from the OID, salt and iteration
 * count. Update calls only append to the shared buffer. Each doFinal sends the encoded identifier,
 * the buffered bytes, the key and the direction to NativeCrypto, then clears the buffer; wrap and
 * unwrap reuse doFinal, so a parameter-based init must come first.
 */
package com.pelvaro.cck.jce;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.bc.BCObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.provider.symmetric.util.BCPBEKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OpenSSLPbeCipher extends CipherSpi {

	/**
	 * Direction flag passed to the native call: true for ENCRYPT and WRAP, false for DECRYPT and
	 * UNWRAP; set only by the spec-based engineInit.
	 */
	private boolean encrypting;
	/**
	 * Per-instance number used only to tag debug output; the constructor takes it from the counter
	 * under the class lock so concurrent constructions get distinct numbers.
	 */
	private int myInstance;
	private static int instanceCounter = 0;

	/**
	 * Fixed by the subclass constructor and copied into myAlg at each parameter-based init.
	 */
	private ASN1ObjectIdentifier myOid;
	/**
	 * Encoded bytes of the init key, held until the next successful init.
	 */
	private byte[] myKey;
	/**
	 * Recorded by every engineInit overload, including the one that always throws.
	 */
	private int opmode;
	/**
	 * Built by the spec-based engineInit; until then getAlg has nothing to encode.
	 */
	private AlgorithmIdentifier myAlg;
	
	/**
	 * Accumulates input across update calls; cleared after each doFinal and at init. 8192 is only
	 * the starting capacity and the stream grows as needed.
	 */
	private ByteArrayOutputStream buffer;
	
	
	/**
	 * Each nested class only passes one fixed OID to the protected constructor, giving a
	 * no-argument constructor per algorithm.
	 */
	public static class DoPBE_SHA1_3DES extends OpenSSLPbeCipher{
		public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
		public DoPBE_SHA1_3DES() {
			super(myOID);
		}
	}

	public static class DoPBE_SHA1_RC2_128 extends OpenSSLPbeCipher{
		public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC;
		public DoPBE_SHA1_RC2_128() {
			super(myOID);
		}		
	}

	public static class DoPBE_SHA1_RC2_40 extends OpenSSLPbeCipher{
		public static final ASN1ObjectIdentifier myOID = PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC;
		public DoPBE_SHA1_RC2_40() {
			super(myOID);
		}		
	}

	public static class DoPBE_SHA256_AES256 extends OpenSSLPbeCipher{
		public static final ASN1ObjectIdentifier myOID = BCObjectIdentifiers.bc_pbe_sha256_pkcs12_aes256_cbc;
		public DoPBE_SHA256_AES256() {
			super(myOID);
		}		
	}
	
	protected OpenSSLPbeCipher(ASN1ObjectIdentifier oid) {
		synchronized (OpenSSLPbeCipher.class) {
			myInstance = ++instanceCounter; 
		}
		myOid = oid;
		buffer = new ByteArrayOutputStream(8192);
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher()");
	}
	
	/**
	 * Rebuilds a Key from unwrapped bytes. SECRET_KEY wraps the bytes with the given name. An
	 * empty name with PRIVATE_KEY parses PKCS#8 PrivateKeyInfo and lets the provider helper choose
	 * the key type from its inner OID. Otherwise a KeyFactory for the name decodes PKCS#8 for
	 * private keys and X.509 for public keys.
	 */
	private Key createWrappedKey(byte[] encoded, String algorithm, int type) throws InvalidKeyException{
		if (type == Cipher.SECRET_KEY){
			return new SecretKeySpec(encoded, algorithm);
		} else if (algorithm.equals("") && type == Cipher.PRIVATE_KEY){
			PrivateKeyInfo pkinfo = PrivateKeyInfo.getInstance(encoded);
			if (pkinfo == null) throw new InvalidKeyException("Invalid key encoding!");
			PrivateKey key = null;
			try {
				key = CitrixProvider.getPrivateKey(pkinfo);
			} catch (IOException e) {
				throw new InvalidKeyException("IOException while getting key: "+e.getMessage());
			}
			if (key == null){
				throw new InvalidKeyException("algorithm "+pkinfo.getPrivateKeyAlgorithm().getAlgorithm()+" not supported!");
			}
			return key;
		} else {
			KeyFactory keyFact = null;
			try {
				keyFact = CitrixProvider.getKeyFactory(algorithm);
				if (type == Cipher.PRIVATE_KEY){
					return keyFact.generatePrivate(new PKCS8EncodedKeySpec(encoded));
				} else if (type== Cipher.PUBLIC_KEY){
					return keyFact.generatePublic(new X509EncodedKeySpec(encoded));
				} else {
					throw new InvalidKeyException("Unknown key type "+type);
				}				
			} catch (NoSuchAlgorithmException e){
				// A missing key factory surfaces as an unchecked exception, not as
				// InvalidKeyException.
				throw new RuntimeException(String.format("Could not get key factory (%s)", algorithm));
			} catch (InvalidKeySpecException e) {
				throw new InvalidKeyException("Unknown key type "+e.getMessage());
			}
		} 
	}
	
	/**
	 * DER encoding of the identifier built at init. IOException is rethrown unchecked so the
	 * engine methods keep their declared exceptions.
	 */
	private byte[] getAlg(){
		try {
			return myAlg.getEncoded();
		} catch (IOException e) {
			Debug.loge("IOException thrown while attempting to get AlgorithmIdentifier encoding: "+e.getMessage());
			throw new RuntimeException("OpenSSLPbeCipher: "+e.getMessage());
		}
	}
	
	/**
	 * Readable name for the recorded opmode; unknown values are shown with their number.
	 */
	private String getOperation(){
		switch (opmode){
		case Cipher.ENCRYPT_MODE:
			return "encrypt";
		case Cipher.DECRYPT_MODE:
			return "decrypt";
		case Cipher.WRAP_MODE:
			return "wrap";
		case Cipher.UNWRAP_MODE:
			return "unwrap";
		default:
			return String.format("invalid (%s)", opmode);
		}
	}
	
	/**
	 * Shared zero-length result returned by update and getIV; an empty array has no contents a
	 * caller could change.
	 */
	private static final byte[] EMPTY_BYTES = {};

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineDoFinal1(input "+input+", ofs="+inputOffset+" len="+inputLen+")");
		// Appends the final chunk, then sends everything buffered since init or the last doFinal
		// as one native call.
		if ((input != null) && (inputLen > 0)) buffer.write(input, inputOffset, inputLen);
		byte[] result = NativeCrypto.cipherWrapUnwrap(getAlg(), buffer.toByteArray(), myKey, encrypting);
		// Runs only after the native call returns, so if that call throws, the buffered input
		// stays.
		buffer.reset();
		return result;		
	}

	@Override
	protected int engineGetBlockSize() {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineGetBlockSize()");
		// Reports 0 because input is never processed in blocks here; it is all held until doFinal.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineGetIV()");
		// No IV is exposed; an empty array is returned instead of null.
		return EMPTY_BYTES;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Non-BCPBEKey keys are converted from bytes to bits, e.g. a 24-byte key gives 192. A
		// BCPBEKey's encoded length is returned unchanged, so 24 bytes gives 24.
		int nbits = key.getEncoded().length;
		if (!(key instanceof BCPBEKey)){
			nbits *= 8;
		}
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineGetKeySize(%s) returns %d bytes", key.getClass().getSimpleName(), nbits);
		return nbits;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// E.g. 100 bytes already buffered and 50 new bytes gives 100+50+1024 = 1174.
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineGetOutputSize(%d)", inputLen);
		// Buffered size plus pending input plus a fixed margin
		return buffer.size()+inputLen+1024;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineGetParameters()");
		// Parameters are not exported; callers get null.
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters parameters,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineInit(opmode:%i, key:%s, ...)", opmode, key.getClass().getSimpleName());
		this.opmode = opmode;
		// Now, try to get the parameters
		try {
			// Converts the parameters to a PBEParameterSpec and delegates to the spec-based init;
			// a conversion failure becomes InvalidAlgorithmParameterException.
			AlgorithmParameterSpec parameterSpec = parameters.getParameterSpec(PBEParameterSpec.class);
			engineInit(opmode, key, parameterSpec, random);
		} catch (InvalidParameterSpecException e) {
			Debug.logw("OpenSSLPbeCipher throw 3>");
			throw new InvalidAlgorithmParameterException(e);
		}				
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Mode and padding requests are accepted and ignored; the OID alone selects what the
		// native call does.
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineSetMode(%s)", mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineSetPadding(%s)", padding);
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineUnwrap(len:%d, algo:%s, type:%d)", wrappedKey.length, wrappedKeyAlgorithm, wrappedKeyType);
		try {
			// Decrypts the whole wrapped blob in one doFinal, which also consumes anything already
			// buffered, then rebuilds the key. Padding and block-size errors become
			// InvalidKeyException as unwrap requires.
			byte[] decoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
			return createWrappedKey(decoded, wrappedKeyAlgorithm, wrappedKeyType);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineUpdate1(input "+input+", ofs="+inputOffset+" len="+inputLen+")");
		// Only buffers input; no output is produced before doFinal, so an empty array is returned.
		if ((input != null) && (inputLen > 0)) buffer.write(input, inputOffset, inputLen);
		return EMPTY_BYTES;
	}

	@Override
	protected byte[] engineWrap(Key keyToWrap) throws IllegalBlockSizeException,
			InvalidKeyException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineWrap(algo:%s)", keyToWrap.getAlgorithm());
		// Wraps by encrypting the key's encoded form through the same doFinal path.
		byte[] key = keyToWrap.getEncoded();
		try {
			return engineDoFinal(key, 0, key.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineUpdate2(input "+input+", iofs="+inputOffset+" len="+inputLen+", output "+output+", oofs="+outputOffset+")");
		if ((input != null) && (inputLen > 0)) buffer.write(input, inputOffset, inputLen);
		// Reports zero bytes written to output, since everything waits for doFinal.
		return 0;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineDoFinal2(input "+input+", ofs="+inputOffset+" len="+inputLen+", output "+output+", oofs="+outputOffset+")");
		// Copy of earlier buffered input, taken before appending so the buffer can be put back.
		byte[] prior = buffer.toByteArray();
		if ((input != null) && (inputLen > 0)) buffer.write(input, inputOffset, inputLen);
		byte[] result = NativeCrypto.cipherWrapUnwrap(getAlg(), buffer.toByteArray(), myKey, encrypting);
		buffer.reset();
		if (result != null) {
			// Output space can only be checked after the native call; on a ShortBufferException
			// the buffer is restored to its state before this call, so the caller can retry.
			if ((output == null) || ((result.length + outputOffset) > output.length)) {
				buffer.write(prior, 0, prior.length);
				throw new ShortBufferException("Invalid output buffer, null or too short to store result!");
			}
			// Copy the contents of the result to the output
			System.arraycopy(result, 0, output, outputOffset, result.length);
			return result.length;
		} else {
			// A null native result yields zero output bytes, and the buffer has already been
			// cleared.
			return 0;
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineInit(key:%s, algo:%s, spec:%s)", key.getClass().getSimpleName(), key.getAlgorithm(), params.getClass().getSimpleName());
		this.opmode = opmode;
		// Maps the opmode to the direction flag; wrap behaves as encrypt and unwrap as decrypt.
		switch (opmode){
		case Cipher.UNWRAP_MODE:
		case Cipher.DECRYPT_MODE:
			encrypting = false;
			break;
		case Cipher.WRAP_MODE:
		case Cipher.ENCRYPT_MODE:
			encrypting = true;
			break;
		default:
			Debug.logw("OpenSSLPbeCipher throw 1> "+opmode);
			// Unchecked exception, thrown before the key or parameters are touched.
			throw new InvalidParameterException("Unsupported opmode "+opmode);
		}
		// Stored exactly as getEncoded returns it and passed unchanged to every native call.
		myKey = key.getEncoded();
		// Params must be a PBEParameterSpec; any other spec type fails this cast with
		// ClassCastException.
		PBEParameterSpec theParams = (PBEParameterSpec)params;
		// And build the AlgorithmIdentifier
		ASN1Object asn1params = new PKCS12PBEParams(theParams.getSalt(), theParams.getIterationCount());
		myAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(myOid.toString()), asn1params.toASN1Primitive());
		// Discards input left over from an earlier use so the new operation starts empty.
		buffer.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLPbeCipher.engineInit(opmode:%i, key:%s, random:?)", opmode, key.getClass().getSimpleName());
		this.opmode = opmode;
		// Init without parameters is always rejected: salt and iteration count are needed to build
		// the identifier. Only opmode is recorded first.
		throw new InvalidKeyException("Not implemented by Citrix JCE! Algorithm is needed");		
	}

}
