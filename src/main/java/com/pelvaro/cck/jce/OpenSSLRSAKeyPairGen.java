/*
 * Generates RSA key pairs through native code. The modulus size stays 2048 until initialize sets
 * another. generateKeyPair asks NativeCrypto.genRSAKeyPair for two encoded blobs and decodes index
 * 0 as the public key and index 1 as the private key with KeyTool.
 */
package com.pelvaro.cck.jce;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class OpenSSLRSAKeyPairGen extends KeyPairGeneratorSpi {
	private int modulusBits = 2048;
	private int myInstance;
	private static int instanceCounter = 0;

	public OpenSSLRSAKeyPairGen() {
		super();
		synchronized (OpenSSLRSAKeyPairGen.class) {
			myInstance = ++instanceCounter; 
		}
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLRSAKeyPairGen.Constructor()");
	}
	
	@Override
	public KeyPair generateKeyPair() {
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLRSAKeyPairGen.generateKeyPair()");
		// A null result means generation failed. It is raised unchecked because generateKeyPair
		// declares no checked exceptions.
		byte[][] result = NativeCrypto.genRSAKeyPair(modulusBits);
		if (result == null){
			Debug.logw(myInstance, "Generation of key pair failed");
			throw new RuntimeException("Generation of key pair failed");
		}
		PublicKey pub = KeyTool.decodeRSAPublicKey(result[0]);
		PrivateKey priv = KeyTool.decodeRSAPrivateKey(result[1]);
		return new KeyPair(pub,priv);
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		// Stores keysize without a range check and ignores the random source.
		modulusBits = keysize;
		if (CCK.isDebugEnabled()) Debug.youCalled(myInstance, "OpenSSLRSAKeyPairGen.initialize() keysize="+keysize);
	}

}
