/*
 * Random-number SPI that fills arrays through NativeCrypto.randBytes and treats a 0 return as
 * failure, throwing SecurityException. Seeding passes the given bytes to NativeCrypto.randSeed.
 */
package com.pelvaro.cck.jce;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.security.SecureRandomSpi;

public class OpenSSLRandom extends SecureRandomSpi {

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		if (CCK.isDebugEnabled()) Debug.logd("OpenSSLRandom engineGenerateSeed");
		// The seed is fresh native random output of exactly numBytes bytes.
		byte[] data = new byte[numBytes];
		if (NativeCrypto.randBytes(data) == 0){
			throw new SecurityException("Random number generator failed");
		}
		return data;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		if (CCK.isDebugEnabled()) Debug.logd("OpenSSLRandom engineNextBytes");
		if (NativeCrypto.randBytes(bytes) == 0){
			throw new SecurityException("Random number generator failed");
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		if (CCK.isDebugEnabled()) Debug.logd("OpenSSLRandom engineSetSeed");
		NativeCrypto.randSeed(seed);
	}

}
