/*
 * Decides whether a server certificate chain is accepted for hub connections. A chain is accepted
 * without being examined when the session's server info is marked ready or its session id is in
 * the "trusted_hub" set kept in shared preferences. Otherwise the chain goes to the platform's
 * default trust manager. If that rejects it, a HubTrustChecker is consulted, and an
 * UntrustedHubException from it turns back into the original certificate error.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.BeaconHubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.HubTrustChecker;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.UntrustedHubException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager implementation.
 */
public class HubTrustManager implements X509TrustManager {
	/**
	 * Platform trust manager captured in the constructor; it stays null when the factory could not
	 * be created, and then every default check fails.
	 */
	private X509TrustManager defaultTrustManager;
 
	public HubTrustManager() {
		TrustManagerFactory tmf = null;
		try {
	        tmf = TrustManagerFactory.getInstance(
	                TrustManagerFactory.getDefaultAlgorithm());
	        // A null KeyStore makes the factory use the platform's default trust store.
	        tmf.init((KeyStore)null);
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			e.printStackTrace();
		}
		
		// Get defaultTrustManager
        if (tmf != null) {
        	// Keeps only the first manager returned and casts it to X509TrustManager, so a manager
        	// of any other type would raise ClassCastException here.
        	this.defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }
    }
 
	private void checkWithDefaultTrustManager(X509Certificate[] x509Certificates, String authType) throws CertificateException {
		// A missing default manager is reported as a CertificateException, so checkServerTrusted
		// takes the same prompt path as for a rejected chain.
		if (this.defaultTrustManager == null) {
			throw new CertificateException("no Default TrustManager");
		}
		this.defaultTrustManager.checkServerTrusted(x509Certificates, authType);
	}

	@Override
    // client certificates are not checked, only logged
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	    Log.i("BeaconRanger","checkClientTrusted =============");
	}
 
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	    Log.i("BeaconRanger","checkServerTrusted =============");
		SharedPreferences pref = BeaconHubSession.getActivity().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
		// When the key is absent the empty set is used, so only the ready flag can then skip the
		// check.
		Set<String> approvedHubs = pref.getStringSet("trusted_hub",new HashSet<String>());
		Log.i("BeaconRanger","trusted hub size is " + approvedHubs.size() + " " + approvedHubs.size());
		try {			 
			// Either condition returns before the chain is looked at.
			if ((BeaconHubSession.getServerInfo().ready)||(approvedHubs.contains(BeaconHubSession.getServerInfo().sessionId)) ) {
				Log.i("BeaconRanger","checkServerTrusted.already trusted " + approvedHubs.contains(BeaconHubSession.getServerInfo().sessionId) + " " + approvedHubs.size());
				return;
			}
			checkWithDefaultTrustManager(chain, authType);
		} catch (CertificateException ex) {
			Log.i("BeaconRanger","untrusted certificates.");
			HubTrustChecker handler = new HubTrustChecker(
					BeaconHubSession.getActivity(), BeaconHubSession
							.getActivity().getLayoutInflater());
			// If checkTrust returns normally the method ends without throwing and the chain is
			// accepted; only an UntrustedHubException makes it rethrow the original
			// CertificateException.
			try {
				handler.checkTrust();
			} catch (UntrustedHubException e) {
				throw ex;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		System.out.println("getAcceptedIssuers =============");
		return null;
	}

}
