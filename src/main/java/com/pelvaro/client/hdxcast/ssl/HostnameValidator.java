/*
 * Checks a TLS socket's session after the handshake. It rejects an invalid or null-cipher session
 * and accepts when the platform default hostname verifier matches the peer host. Otherwise it
 * falls back to app state: a ready session, or a session token found in the stored trusted_hub
 * set, passes. If neither holds, CertTrustChecker is asked for a decision, and a rejection becomes
 * an SSLHandshakeException naming the expected host and the peer principal.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.hdxcast.HubScreen;
import com.pelvaro.client.hdxcast.ssl.certPrompt.CertTrustChecker;
import com.pelvaro.client.hdxcast.ssl.certPrompt.UntrustedHubException;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HostnameValidator
{

    /**
     * Returns normally to accept and throws SSLException to reject. ProtocolSocketFactory calls it
     * after connecting or layering a socket.
     */
    public void verifyHostname(SSLSocket socket) throws SSLException {
		// getSession performs the handshake first if the socket has not done one yet.
		SSLSession session = socket.getSession();
		// An invalid session or the null cipher suite means the handshake failed.
		if(!session.isValid() || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")){
			throw new SSLHandshakeException("SSL handshake failed");
		}

		String hostname = session.getPeerHost();
		Log.i("HubScreen","HostNameValidator.verifyHostname.hostname="+ hostname);
        if (hostname == null) {

            return;
        }

        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) == true) {
            return;
        }

        Log.w("HubScreen","HostNameValidator.verifyHostname.failed. Expected "+ hostname +", found " +  session.getPeerPrincipal());
        //If host is trusted, then continue. Otherwise, ask the user and throw exception if not trusted.
		SharedPreferences sharedPrefs = HubScreen.getInstance().getActivity().getSharedPreferences(
				"workspaceHubPreference",Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		Set<String> trustedHubs =
				sharedPrefs.getStringSet("trusted_hub",new HashSet<String>());
		Log.i("HubScreen","HostNameValidator.trust hub " + trustedHubs.toString() +" "+trustedHubs.size());
		if(HubScreen.getInstance().isSessionReady() || trustedHubs.contains(HubScreen.getInstance().getSessionToken())) {
			Log.i("HubScreen","checkServerTrusted.already trusted"+ trustedHubs.contains(HubScreen.getInstance().getSessionToken()));
			return;
		}

	    // A normal return from awaitTrustDecision accepts the socket. UntrustedHubException is
	    // turned into the handshake failure below.
	    CertTrustChecker trustTask = new CertTrustChecker(HubScreen.getInstance().getActivity(), HubScreen.getInstance().getActivity().getLayoutInflater());
        try {
            trustTask.awaitTrustDecision();
        } catch (UntrustedHubException e) {
            throw new SSLHandshakeException("Expected " + hostname + ", found " +  session.getPeerPrincipal());
        }
    }

}
