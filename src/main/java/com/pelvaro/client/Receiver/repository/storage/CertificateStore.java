/*
 * Keeps server certificates in two separate places. SslCertificate objects go into an in-memory
 * map keyed by server name. Key entries with their X509 chains go into a Bouncy Castle BKS key
 * store, created empty in the constructor. If creating the key store fails, keyStore stays null
 * and both chain methods throw CertStorageException, while the map methods keep working.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertificateStore implements CertificateStorage {
	/**
	 * Keyed by exact server name; storing under an existing name replaces the earlier certificate,
	 * and a lookup for an unknown name returns null.
	 */
	private final Map<String, SslCertificate> certificates;
	private KeyStore keyStore = null;

	public CertificateStore()
	{
		try {
			// BKS, Android's default type, keeps a chain under the key's encoded bytes; a JVM's default (PKCS12) refuses such entries.
			keyStore = KeyStore.getInstance("BKS", new org.bouncycastle.jce.provider.BouncyCastleProvider());
			// Loading with a null stream initialises an empty key store; without this call,
			// setKeyEntry and getCertificateChain would throw KeyStoreException.
			keyStore.load(null, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			AppLog.error("CertStorage", AppLog.getStackTrace(e));
		}
		certificates = new HashMap<String, SslCertificate>();
	}
	
	@Override
	public void storeCertificate(String serverName, SslCertificate certificate)
	{
		certificates.put(serverName, certificate);
	}
	
	@Override
	public SslCertificate getCertificate(String serverName)
	{
		return certificates.get(serverName);
	}

	@Override
	public void storeCertificateChain(String storeChainName, byte[] pekey, X509Certificate[] certificates) throws CertStorageException {
		// A failed constructor leaves keyStore null, which is reported here instead of causing a
		// NullPointerException.
		if (keyStore == null) throw new CertStorageException("Cannot Store as CertStore has no Storage Options");

		try {
			// Stores the already encoded key bytes under storeChainName together with its chain,
			// replacing any entry with that alias; this overload takes no password.
			keyStore.setKeyEntry(storeChainName, pekey, certificates);
		} catch (KeyStoreException e) {
			AppLog.error("CertStorage", AppLog.getStackTrace(e));
			// The KeyStoreException is logged in full, then its message and cause are carried over
			// into the CertStorageException thrown to the caller.
			throw new CertStorageException(e.getMessage(), e.getCause());
		}
	}

	@Override
	public void removeCertificateChain(X509Certificate[] chain) {
		// A null chain returns without logging anything.
		if (chain == null) return;
		AppLog.info("CertStorage", "Chain Length:" + chain.length);
		for(int i=0;i<chain.length;i++)
		{
			AppLog.info("CertStorage", "Cert["+i+"]:"+ chain[i].toString());
		}
	}

	@Override
	public X509Certificate[] getCertificateChain(String certificateChainName) throws CertStorageException {
		if (keyStore == null) throw new CertStorageException("Cannot load as CertStore has no Storage Options");

		X509Certificate[] x509Chain = null;
		try {
			Certificate[] certificateChain = keyStore.getCertificateChain(certificateChainName);
			// An alias with no entry gives a null chain from the key store; that null is returned
			// as is, not thrown.
			x509Chain = (X509Certificate[]) certificateChain;
		} catch (KeyStoreException e) {
			AppLog.error("CertStorage", AppLog.getStackTrace(e));
			throw new CertStorageException(e.getMessage(), e.getCause());
		}

		return x509Chain;
	}
}
