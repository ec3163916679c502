/*
 * Checks that the peer of a connected TLS socket matches the host it was reached by, using the
 * platform's default HTTPS host name verifier. If that check fails, the connection can still be
 * accepted. This happens when the current server info is flagged ready, when its session id is in
 * the stored "trusted_hub" set, or when HubTrustChecker accepts the hub. Otherwise the mismatch is
 * reported as an SSLHandshakeException.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.BeaconHubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.HubTrustChecker;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.UntrustedHubException;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Verifies the server certificate host name.
 * <p>
 * This implementation fully reuses logic involved in the standard
 * {@link javax.net.ssl.HostnameVerifier} implementations. This requires final
 * {@link SSLSession} to be available: this implementation verifies host name
 * each time connection is requested.
 */
public class HostNameValidator {

    public void verifyHostname(SSLSocket socket) throws SSLException {
        SSLSession session = socket.getSession();
        // getSession waits for the handshake, and an invalid session or the null cipher suite
        // means that no usable handshake took place, so the check stops here before any host is
        // compared.
        if ((!session.isValid()) || (session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL"))) {
            throw new SSLHandshakeException("SSL handshake failed");
        }
        String hostname = session.getPeerHost();
		Log.i("BeaconRanger","HostNameValidator.verifyHostname.hostname=" + hostname);

        // When the session reports no peer host, the method returns without comparing anything.
        if (hostname == null) {
            return;
        }
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            // OK, hostname verified
            return;
        }
        Log.w("BeaconRanger","HostNameValidator.verifyHostname.failed. " + "Expected " + hostname
                + ", found " + session.getPeerPrincipal());
        
        // The fallback reads the same preference file and "trusted_hub" set that HubTrustManager
        // uses, so a hub approved by either check is honoured by both.
        SharedPreferences pref = BeaconHubSession.getActivity().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
        Set<String> hubList  = pref.getStringSet("trusted_hub", new HashSet<String>());
        Log.i("BeaconRanger","HostNameValidator.trust hub " + hubList.toString() + " " + hubList.size());
        // Either the ready flag or a stored session id is enough to accept the host mismatch, and
        // then HubTrustChecker is not consulted.
        if (BeaconHubSession.getServerInfo().ready||hubList.contains(BeaconHubSession.getServerInfo().sessionId)) {
        	Log.i("BeaconRanger","checkServerTrusted.already trusted" + hubList.contains(BeaconHubSession.getServerInfo().sessionId));
        	return;
        }
		HubTrustChecker handler = new HubTrustChecker(BeaconHubSession.getActivity(), BeaconHubSession.getActivity().getLayoutInflater());
		try {
			// A normal return from checkTrust accepts the connection; UntrustedHubException is
			// rethrown as a handshake failure that names the expected host and the actual
			// principal.
			handler.checkTrust();
		} catch (UntrustedHubException e) {
			throw new SSLHandshakeException("Expected " + hostname + ", found " + session.getPeerPrincipal());
		}
        
    }
}
