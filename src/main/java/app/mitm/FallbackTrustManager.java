package app.mitm;

import com.pelvaro.mvpn.mitm2.DeviceInfo;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * Checks server certificates against the system trust managers, then the
 * app's trust managers, then the fallback trust managers.
 */
public class FallbackTrustManager implements X509TrustManager {
	private TrustManager appTrustManagers[];
	private TrustManager fallbackTrustManagers[];
	
	TrustManager systemTrustManagers[];
	
	public FallbackTrustManager(TrustManager appTm[], TrustManager fbTm[]) 
			throws NoSuchAlgorithmException, KeyStoreException {
		
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore makes the factory use the platform's default trust store.
		tmf.init((KeyStore)null);
		systemTrustManagers = tmf.getTrustManagers();

		appTrustManagers = appTm;
		fallbackTrustManagers = fbTm;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Client certificates are only logged and never rejected.
		DeviceInfo.logger.debug1("CtxX509TrustManager checkClientTrusted");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException 
	{
		/*
		 * First, check against system trust manager. We maintain separate values for the result of system 
		 * evaluation and application.
		 */
		boolean systemTmEval = false;
		
		for (TrustManager tm : systemTrustManagers) {
			// Assumes every trust manager given is an X509TrustManager; any other type throws
			// ClassCastException.
			X509TrustManager xtm = (X509TrustManager) tm;
			try {
				xtm.checkServerTrusted(x509Certificates, authType);
				systemTmEval = true;
				break;
			} catch (Exception e) { /* do nothing and try the next TM */ }
		}
		
		/*
		 * If verification against system store fails, try the app specified TM's.
		 */
		boolean appTmEval = false;
		boolean fallbackTmEval = false;
				
		if (!systemTmEval) {
			if (appTrustManagers != null) for (TrustManager tm : appTrustManagers) {
				X509TrustManager xtm = (X509TrustManager) tm;
				try {
					xtm.checkServerTrusted(x509Certificates, authType);
					appTmEval = true;
					break;
				} catch (Exception e) { /* do nothing and try the next TM */ }
			}
			
			/*
			 * Only if verification against the app TM's fails do we go
			 * through the fallback TM's
			 */

			if (!appTmEval && fallbackTrustManagers != null) {
				for (TrustManager tm : fallbackTrustManagers) {
					X509TrustManager xtm = (X509TrustManager) tm;
					try {
						xtm.checkServerTrusted(x509Certificates, authType);
						fallbackTmEval = true;
						break;
					} catch (Exception e) { /* do nothing and try the next TM */ }
				}
			}
		}
		
		// Throws with no message when every stage rejected the chain.
		if (!systemTmEval && !appTmEval && !fallbackTmEval) {
			throw new CertificateException(); 
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		DeviceInfo.logger.debug1("CtxX509TrustManager getAcceptedIssuers");
		// Returns null instead of an empty array, so callers must check for null.
		return null;
	}
}
