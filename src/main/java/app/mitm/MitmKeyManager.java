/*
 * Wraps the app's own X509 key managers and, for client authentication, can replace their answers
 * with a certificate, alias and private key that ClientCertHelper holds for a host name.
 * chooseClientAlias resolves that host from the socket, unless setAlias has already given one. It
 * stores the host in the alias field and asks ClientCertHelper for a matching alias.
 * getCertificateChain, getPrivateKey and getClientAliases reuse the stored host, so they depend on
 * chooseClientAlias or setAlias having run first. Each lookup asks the wrapped managers in order,
 * keeps the first non-empty answer, and lets the helper's answer replace it when it applies;
 * server-side lookups consult only the wrapped managers.
 */
package app.mitm;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import clientcert.MvpnLogger;

public class MitmKeyManager implements X509KeyManager {

	/**
	 * Stays null when the constructor gets null; every lookup checks for null before looping over
	 * it.
	 */
	private X509KeyManager appKeyManagers[];
	/**
	 * Host name used as the ClientCertHelper key; written by setAlias and chooseClientAlias, and
	 * read by the other client-side lookups.
	 */
	private String alias;
	/**
	 * Non-null once setAlias has run, which stops chooseClientAlias from overwriting alias with a
	 * host resolved from the socket.
	 */
	private String presetAlias;
	
	private static MvpnLogger log = 
			MvpnLogger.getInstance();

	private Context context;

	public MitmKeyManager(KeyManager[] keyManagers, Context context) {
		if (null != keyManagers) {
			// Copying into an X509KeyManager array lets each element be called directly;
			// Arrays.copyOf throws ArrayStoreException if any element is not an X509KeyManager.
			appKeyManagers = Arrays.copyOf(keyManagers, keyManagers.length,
					X509KeyManager[].class);
		}
		this.context = context;
	}

	// Returns the peer host name from the socket.
	private String resolveServerName(Socket socket) {

		String serverName = null;
		if (null != socket) {
			
			String SOCKET_IMPL_NAME = socket.getClass().getName();
			// Only these two wrapper classes are read by reflection; any other socket class goes
			// straight to the address fallback below.
			if ("org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper".equals(SOCKET_IMPL_NAME)
					|| "com.android.org.conscrypt.OpenSSLSocketImplWrapper"
							.equals(SOCKET_IMPL_NAME)) {
				Class socketImpl = null;
			        try {
						// The member is later read from the socket itself, so the socket must be
						// an instance of the loaded class; otherwise the reflective call throws
						// and is only logged.
						socketImpl = Class
								.forName(("com.android.org.conscrypt.OpenSSLSocketImplWrapper".equals(SOCKET_IMPL_NAME) ? 
										"com.android.org.conscrypt.OpenSSLSocketImpl" :
											"org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl"));
			
					// Before KitKat the host comes from a getPeerHostName method, and from KitKat
					// on from a peerHostname field; setAccessible is needed because both are
					// looked up as declared members that need not be public.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						Method getPeerHostName = socketImpl
								.getDeclaredMethod("getPeerHostName");
						getPeerHostName.setAccessible(true);
						serverName = (String) getPeerHostName.invoke(socket);
					} else {
						if (socket instanceof SSLSocket) {
							Field peerHostname = socketImpl
									.getDeclaredField("peerHostname");
							peerHostname.setAccessible(true);
							serverName = (String) peerHostname.get(socket);
						}
					}
				} catch (Exception e) {
				    // Any reflection failure only logs, leaving serverName null so the address
				    // fallback runs.
				    log.logErrorWithThrowable(
							"MVPN-MITM-X509KeyMgr", "Exception caught!",
							e);
				}
			}
			/*
			 * If we could not get the host name from the socket, take it from the
			 * socket's address.
			 */
			if (TextUtils.isEmpty(serverName)) {
				
				if (socket.getInetAddress() != null) {
					// getHostName may do a reverse DNS lookup, and it returns the textual IP
					// address when no name is found.
					serverName = socket.getInetAddress().getHostName();
					log.logDebug("MVPN-MITM-X509KeyMgr",
							"Falling back to getInetAddress");
				}
			}
		} else {
			log.logDebug("MVPN-MITM-X509KeyMgr",
					"Socket is null");
		}
		log.logDebug("MVPN-MITM-X509KeyMgr",
				"getServer returned:" + serverName);

		if (TextUtils.isEmpty(serverName)) {

			log.logDebug("MVPN-MITM-X509KeyMgr",
					"Could not determine server "
							+ "asking cert defaulting to app cert");
		}
		// May be null or empty; chooseClientAlias stores that value in alias and passes it on to
		// ClientCertHelper unchanged.
		return serverName;
	}

	/*
	 * Returns true if there is a cert in the cert chain. The issuers are not
	 * matched.
	 */
	private boolean issuerMatches(X509Certificate[] certChain,
			Principal[] issuers) {
		boolean ret = false;

		if (certChain != null) {
			ret = true;
		}

		log.logDebug("MVPN-MITM-X509KeyMgr",
				"Issuer : " + ret + " " + alias);
		return ret;
	}

	/**
	 * Setting both fields pins this host for all later lookups, so chooseClientAlias no longer
	 * resolves the host from each socket.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
		presetAlias = alias;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] principals,
			Socket socket) {
		String appAlias = null;
		String mamAlias = null;

		// try to get alias from child X509KeyManager
		if (null != appKeyManagers) {
			// The first wrapped manager that returns a non-empty alias wins; if none does,
			// appAlias holds the last manager's answer.
			for (X509KeyManager keyManager : appKeyManagers) {
				appAlias = keyManager.chooseClientAlias(keyTypes, principals,
						socket);
				if (!TextUtils.isEmpty(appAlias)) {
					break;
				}
			}
		}

		// The app's alias is the default, and it is returned unchanged when the helper has no
		// chain for the host or any helper step throws.
		mamAlias = appAlias;
		try {
			// A host given by setAlias is kept; otherwise the host is resolved for each socket and
			// kept in alias for the later lookups.
			if (null == presetAlias) {
				alias = resolveServerName(socket);
			}
			// When the helper returns any chain for this host, the helper's alias replaces the
			// app's alias, whatever principals the server asked for.
			if (issuerMatches(
					ClientCertHelper.getClientCertificateChain(
							context, alias),
					principals)) {
				mamAlias = ClientCertHelper
						.getClientAlias(context, alias);
			}
		} 
		catch (Exception e){
			log.logErrorWithThrowable(
					"MVPN-MITM-X509KeyMgr", "Exception caught!", e);
		}

		log.logDebug("MVPN-MITM-X509KeyMgr", "Alias : " + mamAlias
				+ alias);
		return mamAlias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// This local variable shadows the alias field, so server lookups never read or change the
		// stored host.
		String alias = null;

		log.logDebug("MVPN-MITM-X509KeyMgr",
				"Entering chooseServerAlias");

		if (null != appKeyManagers) {
			for (X509KeyManager keyManager : appKeyManagers) {
				alias = keyManager.chooseServerAlias(keyType, issuers, socket);
				if (!TextUtils.isEmpty(alias)) {
					log.logDebug("MVPN-MITM-X509KeyMgr",
							"chooseServerAlias: found a server alias");
					break;
				}
			}
		}

		return alias;
	}

	/**
	 * Certificate Chain[] might be present at multiple places
	 */
	@Override
	public X509Certificate[] getCertificateChain(String requestedAlias) {

		X509Certificate[] certChain = null;
		log.logDebug("MVPN-MITM-X509KeyMgr",
				"Entering getCertificateChain");
		
		if (null != appKeyManagers) {
			for (X509KeyManager keyManager : appKeyManagers) {
				certChain = keyManager.getCertificateChain(requestedAlias);
				if ((null != certChain) && (certChain.length > 0)) {
					log.logDebug("MVPN-MITM-X509KeyMgr",
							"Found a certificate chain");
					break;
				}
			}
		}

		// Example: if chooseClientAlias stored host.example and the helper maps it to alias X, a
		// request for X gets the helper's chain even when a wrapped manager also had one; a
		// request for any other alias keeps the wrapped manager's result.
		try {
			String mitmAlias = ClientCertHelper.getClientAlias(
					context, alias);
			if (!TextUtils.isEmpty(mitmAlias) && mitmAlias.equals(requestedAlias)) {
				certChain = ClientCertHelper
						.getClientCertificateChain(context, alias);
			} else {
				log.logDebug("MVPN-MITM-X509KeyMgr",
						"Alias mismatch:" + mitmAlias + "and"
								+ requestedAlias);
			}
		} catch (Exception e) {
		    log.logErrorWithThrowable("MVPN-MITM-X509KeyMgr",
					"Exception caught!", e);
		}
		return certChain;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] aliases = null;

		// The single-pass loop lets the KeyStoreException handler break out; because the helper
		// step is the last one, that exit reaches the same logging and return as the other paths.
		do {
			if (null != appKeyManagers) {
				for (X509KeyManager keyManager : appKeyManagers) {
					aliases = keyManager.getClientAliases(keyType, issuers);
					if ((null != aliases) && (aliases.length > 0)) {
						log.logDebug(
								"MVPN-MITM-X509KeyMgr",
								"getClientAliases: non-empty alias");
						break;
					}
				}
			} else {
				log.logDebug("MVPN-MITM-X509KeyMgr",
						"mAppKeyManager is null");
			}

			try {
				if (issuerMatches(ClientCertHelper
						.getClientCertificateChain(context, alias),
						issuers)) {
					// The helper's aliases replace the wrapped managers' aliases whenever the
					// helper has a chain for the stored host.
					aliases = ClientCertHelper.getClientAliases(
							context, alias);
				}
			} catch (KeyStoreException ke) {
			    log.logErrorWithThrowable(
						"MVPN-MITM-X509KeyMgr", "Keystore exception", ke);
				break;
			} catch (Exception e) {
			    log.logErrorWithThrowable(
						"MVPN-MITM-X509KeyMgr", "Exception caught!", e);
			}
		} while (false);
		log.logDebug(
				"MVPN-MITM-X509KeyMgr",
				"Client aliases : "
						+ TextUtils.join(", ",
								(aliases != null) ? aliases : new String[0])
						+ alias);
		return aliases;
	}

	@Override
	public PrivateKey getPrivateKey(String requestedAlias) {
		PrivateKey privateKey = null;
		String mitmAlias;

		if (null != appKeyManagers) {
			for (X509KeyManager keyManager : appKeyManagers) {
				privateKey = keyManager.getPrivateKey(requestedAlias);
				if (null != privateKey) {
					log.logDebug("MVPN-MITM-X509KeyMgr",
							"Got private key");
					break;
				}
			}
		}
		// Same override rule as getCertificateChain: the helper's key is used only when its alias
		// for the stored host equals the requested alias.
		try {
			mitmAlias = ClientCertHelper.getClientAlias(context,
					alias);

			if (!TextUtils.isEmpty(mitmAlias)
					&& mitmAlias.equals(requestedAlias)) {
				privateKey = (PrivateKey) ClientCertHelper.getClientPrivateKey(
						context, alias);
			}
		} catch (Exception e) {
		    log.logErrorWithThrowable("MVPN-MITM-X509KeyMgr",
					"Exception caught!", e);
		}

		return privateKey;
	}

	/**
	 * Server aliases are only used in SERVER mode
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] aliases = null;

		// No helper lookup happens here, so the result is the first non-empty array from the
		// wrapped managers, or the last one's answer.
		if (null != appKeyManagers) {
			for (X509KeyManager keyManager : appKeyManagers) {
				aliases = keyManager.getServerAliases(keyType, issuers);
				if ((null != aliases) && (aliases.length > 0)) {
					log.logDebug("MVPN-MITM-X509KeyMgr",
							"ServerAlias found");
					break;
				}
			}
		}
		return aliases;
	}

}
