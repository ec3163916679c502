/*
 * Decides whether to trust a server certificate chain for hub connections. It accepts at once when
 * the app reports a ready session or the current session token is in the stored trusted_hub set.
 * Otherwise it checks the chain with the platform default trust manager. Only if that check throws
 * does it ask the user through CertTrustChecker, and it rethrows the original CertificateException
 * when the hub is not trusted. Client checks do nothing but log.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.hdxcast.HubScreen;
import com.pelvaro.client.hdxcast.ssl.certPrompt.CertTrustChecker;
import com.pelvaro.client.hdxcast.ssl.certPrompt.UntrustedHubException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HubTrustManager implements javax.net.ssl.X509TrustManager
{
    /**
     * The first manager from the default-algorithm factory over the system key store. It is null
     * if the factory could not be set up, and then every default check fails.
     */
    private X509TrustManager defaultTrustManager;

    public HubTrustManager(){
        TrustManagerFactory factory = null;
        try {
                factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's installed trusted CAs.
                factory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        if(factory != null) {
            // Index 0 is cast to X509TrustManager, which relies on the default algorithm producing
            // one first.
            defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        }

    }

	@Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
        Log.i("HubScreen","checkClientTrusted =============");
    }

	@Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException
    {

        Log.i("HubScreen","checkServerTrusted =============");
		SharedPreferences sharedPrefs = HubScreen.getInstance().getActivity().getSharedPreferences(
				"workspaceHubPreference",Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		Set<String> trustedHubs =
				sharedPrefs.getStringSet("trusted_hub",new HashSet<String>());
        Log.i("HubScreen","checkServer trusted "+trustedHubs.size() + trustedHubs.toString());
        // Both the fast path and the default check sit inside the try, so any CertificateException
        // from the default check reaches the user prompt.
        try {
        	if(HubScreen.getInstance().isSessionReady() || trustedHubs.contains(HubScreen.getInstance().getSessionToken())){
				Log.i("HubScreen","checkServerTrusted.already trusted "+trustedHubs.size());
	        	return;
	        }
       		//Check with the Default TrustManager, if found, Ok.
       		checkWithDefaultTrustManager(certificates,authType);
        } catch (CertificateException e) {
        	//If Failed As the Last Resort, Let's ask the User.
            Log.i("HubScreen","untrusted certificates.");
	    	CertTrustChecker trustTask = new CertTrustChecker(HubScreen.getInstance().getActivity()
					,HubScreen.getInstance().getActivity().getLayoutInflater());
	    	//Throw exception if not trusted
	    	try {
				trustTask.awaitTrustDecision();
			} catch (UntrustedHubException e1) {
				// Rethrowing e keeps the default trust manager's reason rather than the prompt's
				// exception.
				throw e;
			}
		}
	}

	private void checkWithDefaultTrustManager(X509Certificate[] chain, String authType) throws CertificateException  {
        // A missing default manager takes the same CertificateException path, so the user is still
        // asked.
        if(defaultTrustManager == null) throw new CertificateException("no Default TrustManager");
        defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
    public X509Certificate[] getAcceptedIssuers()
    {
        Log.i("HubScreen","getAcceptedIssuers =============");
	    return null;
    }

}
