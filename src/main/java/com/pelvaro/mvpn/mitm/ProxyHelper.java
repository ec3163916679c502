/*
 * Static helpers for the local VPN proxy. initProxy runs a fixed setup sequence: it stores the
 * active configuration and debug flag, builds the client certificate SSL socket factory,
 * initializes gateway parameters in one of two ways, installs pinned keys, adds the gateway host
 * to the exclude list, checks the cookie, and starts ProxyServer. Most steps run only after the
 * earlier ones succeed. activeConfiguration is shared static state, and willHostNameTunnel reads
 * it or loads it lazily. Failures are logged and reported as false, while other methods close
 * sockets and check client identity.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.http.HttpMessage;
import app.mitm.ClientCertHelper;
import tunnel.ExecutorHolder;
import net.SslSocketFactories;
import clientcert.ClientCertManager;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.CertPinManager;
import com.pelvaro.mvpn.exception.MvpnException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import mitm.Base64Util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.Future;

/**
 * Provides help to other components of the Tunnel.
 *
 */
public class ProxyHelper 
{
	private static final String TAG = "MITMv2-ProxyHelper";
	private static final MitmLogger logger = MitmLogger.getInstance();
	/**
	 * Only initProxy sets this, copying it from the configuration.
	 */
	private static boolean debugEnabled = false;
	/**
	 * initProxy sets this, a null configuration clears it, and willHostNameTunnel fills it when it
	 * is empty.
	 */
	private static TunnelConfiguration activeConfiguration;

	private ProxyHelper() {
		// no instance required
	}

	/**
	 * Calls revokeCurrentAppCert(false) only when getAppCert() returns null; otherwise it does
	 * nothing beyond logging.
	 */
	private static void fetchAppCert(Context context){
		logger.logInfo(TAG, "Fetching app cert...", null);
		if(ClientCertManager.getInstance(context).getAppCert() == null) {
			ClientCertManager.getInstance(context).revokeCurrentAppCert(false);
		}
	}

	/**
	 * Reads the host from GatewayParams, so gateway parameters must be initialized first. The list
	 * is created when absent. Entries are not checked for duplicates, so repeated calls add the
	 * host again.
	 */
	private static void addTunnelExcludeDomain(TunnelConfiguration tunnelConfig){
		if( tunnelConfig.getTunnelExcludeDomainList() != null ){
			tunnelConfig.getTunnelExcludeDomainList().add( GatewayParams.getInstance().getHost());
		}else{
			LinkedList<String> domainList = new LinkedList<String>();
			domainList.add(GatewayParams.getInstance().getHost());
			tunnelConfig.setTunnelExcludeDomainList(domainList);
		}
	}

	/**
	 * A null socket is accepted, and close failures are logged at info level and swallowed.
	 */
	public static void closeServerSocket(ServerSocket socket) {
		logger.logInfo(TAG, "Closing server socket: " + socket, null);
		try {
			if(socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.logInfo(TAG, "Failed to close socket, this can be ignored: " + e.getMessage(), null);
		}
	}

	public static void closeSocket(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			logger.logInfo(TAG, "Failed to close socket, this can be ignored: " + e.getMessage(), null);
		}
	}

	public static boolean isDebugEnabled(){
		return debugEnabled;
	}

	/**
	 * Succeeds only when the URL is set and GatewayParams.initialize resolves the host. The app
	 * cert is fetched only after that succeeds.
	 */
	private static boolean configureGateway(Context context, TunnelConfiguration tunnelConfig){
		logger.logInfo(TAG, "Creating NetScaler Gateway Parameters...", null);
		boolean success = false;

		if(tunnelConfig != null && tunnelConfig.getUrl() != null){
			URI gwURI = URI.create(tunnelConfig.getUrl());
			try{
				GatewayParams.initialize(gwURI, tunnelConfig.getCookie(), tunnelConfig.getUserAgent());
				// validateGatewayCookie later reads the expiry flag stored here.
				tunnelConfig.setCookieExpired(GatewayParams.getInstance().isCookieExpired(tunnelConfig.getCookie()));
				success = true;
				fetchAppCert(context);
			}catch(UnknownHostException e){
				logger.logError(TAG, "Could not obtain an IP for ", gwURI.getHost());
			}
		}else{
			logger.logError(TAG, "Acme Gateway URI not set in tunnel configuration.", null);
		}

		if (!success) {
			logger.logError(TAG, "Invalid gateway configuration, SecureBrowse will not start.", null);
		}else{
			logger.logInfo(TAG, "Gateway parameters configured successfully.", null);
		}

		logger.logInfo(TAG, "Creating NetScaler Gateway parameters returned " + success, null);
		return success;
	}

	/**
	 * A run with no exception still fails if ProxyServer reports itself closed afterwards.
	 */
	private static boolean startProxyServer(Context context, TunnelConfiguration tunnelConfig, String expectedUserAgent) {
		logger.logInfo(TAG, "Starting Proxy Server...", null);
		boolean success = false;

		try {
			ProxyServer.getInstance().start(context, tunnelConfig, expectedUserAgent);
			if(!ProxyServer.isClosed()) {
				success = true;
				logger.logInfo(TAG, "Proxy Server started successfully!", null);
			}
		}
		catch (MvpnException e) {
			logger.logError(TAG, "Failed to start tunnel, invalid tunnel configuration.", null);
		} catch (IOException e) {
			logger.logError(TAG, "Failed to start tunnel: " + e.getMessage(), null);
		}

		return success;
	}

	public static boolean initProxy(Context context, String expectedUserAgent, TunnelConfiguration tunnelConfig) 
	{
		logger.logInfo(TAG, "Initializing proxy...", null);
		boolean success = false;

		if(tunnelConfig == null){
			logger.logError(TAG, "Invalid tunnel configuration.", null);
			activeConfiguration = null;
		}else{
			activeConfiguration = tunnelConfig;
			debugEnabled = tunnelConfig.isDebugEnabled();
			success = true;

			// If the factory cannot be built, gateway setup, pinning and server start are all
			// skipped.
			success = success && initClientCertSocketFactory(context, tunnelConfig);

			if (success) {
				success = true;

				// when using SecureBrowse configure the gateway parameters first
				if(tunnelConfig.isSecureHubTunnelConfig()){
					// a failed gateway configuration does not stop the proxy initialization
					if(configureGateway(context, tunnelConfig)){
						// only fetch the suffix when no cookie was provided
						if(tunnelConfig.getCookie() == null){
							// When the suffix lookup fails, success becomes false and pinning,
							// cookie check and server start are skipped.
							success = setSecureBrowseSuffix(context, tunnelConfig);
						}else{
							logger.logInfo(TAG, "Using cookie from tunnel configuration.", null);
						}
					}
				}else{
					try {
						// This path builds GatewayParams from getAgAddress() instead of getUrl()
						// and does not update the cookie expiry flag, so isCookieExpired keeps the
						// configuration's own value.
						GatewayParams.initialize(URI.create(tunnelConfig.getAgAddress()), tunnelConfig.getCookie(), tunnelConfig.getUserAgent());
					} catch (UnknownHostException e) {
						success = false;
						logger.logError(TAG, "Unknown host, VPN proxy will not be enabled: ", e.getMessage());
					}
				}

				if(success){
					initCertPinning(tunnelConfig);
					addTunnelExcludeDomain(tunnelConfig);
					// Pinning and the exclude domain are applied before the cookie check, so they
					// stay in place even when the check fails.
					success = validateGatewayCookie(tunnelConfig);

					if(success){
						logger.logInfo(TAG, "Starting VPN proxy...", null);
						success = startProxyServer(context, tunnelConfig, expectedUserAgent);
					}
				}
			}
		}

		logger.logInfo(TAG, "Initialize proxy successfully = " + success, null);
		return success;
	}


	/**
	 * First accepts the client when the User-Agent header contains the expected string as a
	 * substring. For example, "AppX/1" matches a header ending in "AppX/1.2". Otherwise it falls
	 * back to Proxy-Authorization credentials. A null message or null headers give false.
	 */
	public static boolean isProxyAuthorized(HttpMessage message, String userAgent) {
		boolean success = false;
		if( message != null && message.getRequestHeaders() != null) {
			String header = message.getRequestHeaders().getFirstHeader("User-Agent");
			if (header != null) {
				success = header.contains(userAgent);
			}
			if (!success) {
				header = message.getRequestHeaders().getFirstHeader("Proxy-Authorization");
				success = header != null && matchBasicCredentials(header, userAgent);
			}
		}

		return success;
	}

	/**
	 * Splits on single spaces and reads only the last two tokens, so "Basic abc" gives parts[0] =
	 * "Basic" and decodes "abc". contains("") is always true, so the empty check keeps an empty
	 * expected value from accepting any credentials. Decoded bytes become a string with the
	 * default charset.
	 */
	private static boolean matchBasicCredentials( String credentials, String userAgent) {
		String parts[] = credentials.split(" ");
		if ((parts.length > 1) && !TextUtils.isEmpty(userAgent) && "Basic".equalsIgnoreCase(parts[parts.length - 2])) {
			byte[] credentialBytes = Base64Util.decode(parts[parts.length - 1].getBytes());
			if (credentialBytes != null) {
				return new String(credentialBytes).contains(userAgent);
			}
		}
		return false;
	}

	/**
	 * Passes null with false when no keys are configured, and the configured keys with true
	 * otherwise.
	 */
	private static void initCertPinning(TunnelConfiguration tunnelConfig){
		logger.logInfo(TAG, "Initializing cert pinning manager", null);
		if ( tunnelConfig.getPinnedPublicKeys() == null) {
			CertPinManager.getInstance().setPinnedKeys(null, false);
		} else {
			CertPinManager.getInstance().setPinnedKeys(tunnelConfig.getPinnedPublicKeys(), true);
		}
	}

	/**
	 * Returns true only when the factory is non-null and its key managers are set. An
	 * MvpnException from either step gives false.
	 */
	private static boolean initClientCertSocketFactory(Context context, TunnelConfiguration tunnelConfig){
		logger.logInfo(TAG, "Initializing ClientCertSslSocketFactory...", null);
		boolean success = false;
		SslSocketFactories factory;
		try{
			factory = SslSocketFactories.create(context, tunnelConfig);
			if(factory != null){
				factory.setKeyManagers(ClientCertHelper.createKeyManagers(context, null));
				success = true;
			}else{
				logger.logError(TAG, "Failed to instantiate Client Cert SSL Factory.", null);
				success = false;
			}
		}catch(MvpnException ex){
			logger.logError(TAG, "Failed to set keyManagers for Client Cert SSL Factory: " + ex.getMessage(), null);
			success = false;
		}

		logger.logInfo(TAG, "ClientCertSslSocketFactory initialized successfully? " + success, null);

		return success;
	}

	public static boolean setSecureBrowseSuffix(Context context, TunnelConfiguration tunnelConfig){
		logger.logInfo(TAG, "Setting SecureBrowse suffix...", null);
		boolean success = false;
		Future future;
		try
		{
			// The lookup runs on the shared executor while the app cert is fetched on the calling
			// thread, and then future.get() blocks. Any exception, including interruption, task
			// failure or a null result during unboxing, leaves success false.
			future = ExecutorHolder.getExecutor().submit(new SecureBrowsePathTask(tunnelConfig, context));
			fetchAppCert(context);
			success = (Boolean) future.get();
		}
		catch (Exception e)
		{
			logger.logError(TAG, "Exception caught" + e.getMessage(), null);
		}
		logger.logInfo(TAG, "Setting SecureBrowse suffix returns " + success, null);
		return success;

	}

	/**
	 * Only an expired cookie can fail this check. In that case a login in progress gives true, a
	 * closed ProxyServer gives false, and a running one gives true. A cookie that is not expired,
	 * or a null GatewayParams, gives true.
	 */
	public static boolean validateGatewayCookie(TunnelConfiguration tunnelConfig){
		logger.logInfo(TAG, "Validating NetScaler Gateway cookie...", null);
		boolean success = true;

		if(tunnelConfig.isCookieExpired()){
			GatewayParams gWParams = GatewayParams.getInstance();
			if(gWParams != null) {
					String errorMsg;
					if(gWParams.isLoginInProgress()) {
						errorMsg = "Login to gateway in progress, cookie not updated for VPN.";
						logger.logDebug(TAG, errorMsg, null);
						success = true;
					}
					else if (ProxyServer.isClosed()) {
						logger.logError(TAG, "Failed to start proxy, invalid cookie!", null);
						success = false;
					} else {
						errorMsg = "Cookie updated in MITM, proxy is already started.";
						logger.logDebug(TAG, errorMsg, null);
						success = true;
					}
				}
		}

		logger.logInfo(TAG, "Is NetScaler Gateway cookie valid? " + success, null);
		return success;
	}

	/**
	 * Determines whether or not to tunnel the given URL
	 * @param url the url of the resource that is about to be loaded.
	 * @return true if the resource is to be retrieved through the tunnel, false otherwise.
	 */
	@Keep
	public static boolean willHostNameTunnel(Context context, String url) {
		// Passes the whole url to shouldTunnel, while ProxyConnectionHandler passes only a host.
		// Any exception, a missing configuration or missing rules give false.
		boolean bRet = false;
		try {
			if (activeConfiguration == null) {
				activeConfiguration = TunnelConfiguration.getInstance(context);
			}
			if (activeConfiguration == null || activeConfiguration.getSplitTunnelRules() == null) {
				logger.logError(TAG, "Invalid tunnel configuration...", null);
			} else {
				bRet = activeConfiguration.getSplitTunnelRules().shouldTunnel(url);
			}
		} catch (Exception e) {
			logger.logError(TAG, "Exception occurred while calling willHostnameTunnel(): ", e.getMessage());
		}
		logger.logDebug(TAG, "willHostnameTunnel() = " + bRet, null);
		return bRet;
	}

}
