/*
 * Static helpers that choose between the AG certificate and the app certificate held by
 * ClientCertManager, and hand out that certificate's alias, chain and private key. Each lookup
 * first classifies the url with isAgUrl, which matches it against a cached FQDN list from
 * GatewayHelper. It then calls hasClientCert, which may obtain a replacement certificate from the
 * manager, and finally reads the certificate from the manager again. createKeyManagers wraps the
 * app's key managers in one MitmKeyManager, which calls back into these helpers during TLS
 * handshakes.
 */
package app.mitm;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.helper.GatewayHelper;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import clientcert.ClientCert;
import clientcert.ClientCertManager;
import clientcert.MvpnLogger;

/**
 * Deals with client auth. Wraps methods from client cert manager.
 */
public class ClientCertHelper {

	/**
	 * Shared by all calls and loaded lazily. It is refetched only while it is null or empty, so a
	 * non-empty list stays cached for the life of the process.
	 */
	private static List<String> fqdnList = null;
	private static MvpnLogger log = MvpnLogger.getInstance();

	/**
	 * Returns the alias of the AG or app certificate picked for url. Returns null when
	 * hasClientCert finds none or the manager then returns null.
	 */
	static String getClientAlias(Context context, String url) throws Exception {
		String ret = null;
		// get client alias
		boolean isAgUrl = isAgUrl(url, context);
		if (hasClientCert(context, isAgUrl)) {
			ClientCert clientCert = null;
			ClientCertManager manager = ClientCertManager
					.getInstance(context);
			if (isAgUrl) {
				clientCert = manager.getAgCert();
			} else {
				clientCert = manager.getAppCert();
			}
			if (clientCert != null) {
				ret = clientCert.getAlias();
			}
		}

		return ret;
	}

	/**
	 * Static synchronized, so calls are serialized on the class. result starts true and becomes
	 * false only when both the stored certificate and the one returned by the revoke call are
	 * null.
	 */
	public static synchronized boolean hasClientCert(Context context,
			boolean isAgUrl) {
		boolean result = true;
		ClientCert c = null;

		log.logDebug("MVPN-MITM-ClientCert",
				(isAgUrl ? "AG " : "App ") + "Cert. ");

		if (isAgUrl) {
			c = ClientCertManager.getInstance(context).getAgCert();
		} else {
			c = ClientCertManager.getInstance(context).getAppCert();
		}

		// With no stored certificate, the ClientCert returned by revokeCurrentAgCert(false) or
		// revokeCurrentAppCert(false) is used instead.
		if (c == null) {
			if (isAgUrl) {
				c = ClientCertManager.getInstance(context)
						.revokeCurrentAgCert(false);
			} else {
				c = ClientCertManager.getInstance(context)
						.revokeCurrentAppCert(false);
			}

			if (c == null) {
				log.logDebug("MVPN-MITM-ClientCert",
						"Fetching client cert failed");
				result = false;
			}
		}

		if (c != null) {
			log.logDebug("MVPN-MITM-ClientCert",
					"Cert present " + c.describe());
		}

		return result;
	}

	/**
	 * A null or empty host returns false before the list is loaded, so it counts as an app url.
	 */
	private static boolean isAgUrl(String host, Context context) {
		log.logDebug("MVPN-MITM-ClientCert", "Url:" + host);
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		if ((null == fqdnList) || (fqdnList.size() == 0)) {
			fqdnList = GatewayHelper.getInstance(context).getAgFqdnList(context);
		}
		// When getAgFqdnList returns null, every url is treated as an app url.
		if (fqdnList == null) {
			log.logDebug("MVPN-MITM-ClientCert",
					"Got empty fqdn list");
			return false;
		}

		log.logDebug("MVPN-MITM-ClientCert", "AG fqdn list:"
				+ fqdnList.toString());
		// The test is substring containment of host within each entry. For example, host "abc"
		// matches entry "x.abc.y", and the first hit returns true.
		for (String fqdn : fqdnList) {
			if (fqdn.contains(host)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a one-element array, so SSLContext.init sees a single key manager. That manager
	 * consults both appKeyManagers (which may be null) and ClientCertManager.
	 */
	public static KeyManager[] createKeyManagers(Context context,
			KeyManager[] appKeyManagers) {

		X509KeyManager[] mitmKeyManagers = new X509KeyManager[1];
		mitmKeyManagers[0] = new MitmKeyManager(appKeyManagers, context);

		return mitmKeyManagers;
	}

	/**
	 * Uses the same selection as getClientAlias but wraps the alias in a one-element array.
	 * Returns null, not an empty array, when no certificate is found.
	 */
	public static String[] getClientAliases(Context context, String url) {

		String alias[] = null;
		boolean isAgUrl = isAgUrl(url, context);

		if (hasClientCert(context, isAgUrl)) {
			ClientCert clientCert = null;
			ClientCertManager manager = ClientCertManager
					.getInstance(context);

			if (isAgUrl) {
				clientCert = manager.getAgCert();
			} else {
				clientCert = manager.getAppCert();
			}

			if (clientCert != null) {
				alias = new String[1];
				alias[0] = clientCert.getAlias();
			}
		} 
		return alias;
	}
	
	/**
	 * Returns the selected certificate's chain or null. MitmKeyManager treats any non-null result
	 * as an issuer match.
	 */
	public static X509Certificate[] getClientCertificateChain(Context context,
			String url) throws Exception {

		X509Certificate[] certChain = null;
		boolean isAgUrl = isAgUrl(url, context);

		if (hasClientCert(context, isAgUrl)) {
			ClientCert clientCert = null;
			ClientCertManager manager = ClientCertManager
					.getInstance(context);

			if (isAgUrl) {
				clientCert = manager.getAgCert();
			} else {
				clientCert = manager.getAppCert();
			}

			if (clientCert != null) {
				certChain = clientCert.getCertificateChain();
			}
		} 
		return certChain;
	}
	
	/**
	 * Returns the selected private key as a plain Key; MitmKeyManager casts it to PrivateKey.
	 */
	public static Key getClientPrivateKey(Context context, String url)
			throws Exception {
		Key privateKey = null;
		boolean isAgUrl = isAgUrl(url, context);

		if (hasClientCert(context, isAgUrl)) {
			ClientCert clientCert = null;
			ClientCertManager manager = ClientCertManager
					.getInstance(context);

			if (isAgUrl) {
				clientCert = manager.getAgCert();
			} else {
				clientCert = manager.getAppCert();
			}

			if (clientCert != null) {
				privateKey = clientCert.getPrivateKey();
			}
		}
		return privateKey;
	}

}
