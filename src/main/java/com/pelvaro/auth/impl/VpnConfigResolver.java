/*
 * Implements AuthResponseSource by downloading and checking a VPN configuration file for a
 * gateway. fetchResponse creates a fresh AuthResponse, and when a Context is present
 * fetchVpnConfig registers key and trust managers with the VPN service wrapper, builds a
 * time-based identifier and asks the wrapper for the config file path. loadVpnConfig then records
 * the path and VPN capability into that response. deleteVpnConfigFiles empties the app's private
 * vpn directory.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import app.auth2.NamedUrl;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

public class VpnConfigResolver implements AuthResponseSource
{
    private Context context;
    private AuthEnvironment authConfig;
    private String gatewayHost;

    /**
     * Rebuilt on each fetchResponse call; setVpnCapable and setConfigPath write into it, so they
     * only work during that call.
     */
    private AuthResponse response;

    public VpnConfigResolver(Context context, AuthEnvironment authConfig, String gatewayHost) {
        this.context = context;
        this.authConfig = authConfig;
        this.gatewayHost = gatewayHost;
    }

    /**
     * XORs each byte into the byte step places ahead, wrapping at the end, and bytes changed
     * earlier in the pass feed later ones; with length 64 and step 7, byte 60 is XORed into byte
     * 3.
     */
    private static void xorShuffle(byte[] bytes, int step) {
        final int length = bytes.length;

        for (int i = 0; i < length; ++i)
            bytes[(i + step) % length] ^= bytes[i];
    }

    /**
     * Concatenates host, auth type (clientCertOnlyAuth when null or empty) and the current
     * milliseconds, then XOR-folds the bytes into 64 bytes, byte i going to i mod 64. It mixes
     * them with three shuffles and encodes the result as URL-safe Base64 without padding or line
     * breaks, giving 86 characters. Because of the timestamp, two calls normally give different
     * results.
     */
    public static String computeConfigHash(AMUrl gatewayUrl, String authType) throws Exception
    {
        // Builds a timestamp-based identifier for the VPN config file from the gateway host and auth type.

        String authenticationType = authType;

        if (TextUtils.isEmpty(authType))
            authenticationType = "clientCertOnlyAuth";
        String ticks = Long.toString(System.currentTimeMillis());

        String inputStr = gatewayUrl.getHost() + authenticationType + ticks;
        byte[] inputBytes = inputStr.getBytes();
        byte[] outputBytes = new byte[64];

        for (int i = 0 ; i < inputBytes.length; ++i)
            outputBytes[i % outputBytes.length] ^= inputBytes[i];

        xorShuffle(outputBytes, 7);
        xorShuffle(outputBytes, 23);
        xorShuffle(outputBytes, 37);

        return Base64.encodeToString(outputBytes, Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP );
    }

    private String fetchVpnConfig(AMUrl gatewayUrl, String clientType, String authType) throws AuthManException
    {
        // Set up the key and trust managers the VPN service uses to download the config.
        KeyManager kmgr = authConfig.createKeyManager(new NamedUrl(gatewayHost, false, gatewayUrl.getUrl(), null, null));
        X509TrustManager tmgr = X509TrustManagers.createTrustManager(authConfig.getServerCertificateVerifier(gatewayHost), gatewayUrl.getHost(), gatewayUrl.getPort());
        // Managers are registered with the wrapper before getConfigurationFile is called below.
        CitrixVpnServiceWrapper.initKeyManagers(context, kmgr, tmgr);

        String configHash;
        try
        {
            configHash = computeConfigHash(gatewayUrl, authType);
        }
        catch (Exception e) {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig. Failed to create VPN file hash. ");
        }

        String userAgent;
        try
        {
            userAgent = authConfig.getUserAgent();
        }
        catch (Exception e) {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig. Failed to get User Agent.");
        }

        // Return the local filespec of the downloaded config.
        String configPath = null;

        try
        {
            configPath = CitrixVpnServiceWrapper.getConfigurationFile(context, gatewayUrl.getHost(), String.valueOf(gatewayUrl.getPort()), gatewayUrl.getScheme() , clientType, userAgent ,configHash);    
        }
        catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            throw AuthManException.systemError(uhe, "During AgeeLogon.fetchVPNConfig");
        }
        catch (SSLException uhe) {
            uhe.printStackTrace();
            // SSLException is an IOException, so this catch must stay before the IOException one;
            // the path stays null, which loadVpnConfig turns into VPN capable false.
            AuthUtils.logError("fetchVPNConfig SSL Exception on trying to fetch vpn config file. Ignore VPN and continue with CVPN");
            // ignore this exception and continue without a VPN config
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw AuthManException.networkIOError(ioe, kmgr != null, "During AgeeLogon.fetchVPNConfig");
        }
        catch (Exception e) {
            throw AuthManException.systemError(e, "During AgeeLogon.fetchVPNConfig: CitrixVpnServiceWrapper.getConfigurationFile");
        }

        return configPath;
    }

    /**
     * A non-empty path marks the response VPN capable even if the file cannot be read or parsed; a
     * parse failure only deletes the file and clears the path. A read failure leaves configBytes
     * null, and that is passed to getConfig as it is.
     */
    private void loadVpnConfig(String configPath) {

        if(!TextUtils.isEmpty(configPath))
        {
            setVpnCapable(true);
            setConfigPath(configPath);

            byte[] configBytes = null;
            try {
                configBytes = FileUtils.readFileToByteArray(new File(configPath));
            } catch (IOException e) {
                AuthUtils.logFormattedError("Failed to read the vpn config file: %s", e);
            }

            // Parsing SSL VPN config.
            com.pelvaro.sdk.appcore.auth.VpnConfig status1 = CitrixVpnServiceWrapper.getConfig(context, configBytes, null);

            if (status1 == null) {
                AuthUtils.logError("Failed to parse config, deleting config file");
                FileUtils.deleteQuietly(new File(configPath));
                setConfigPath(null);
            }
        }
        else
        {
            AuthUtils.logError("vpn config file location is empty. Setting vpn capable to false");
            setVpnCapable(false);
        }

    }

    private void setVpnCapable(boolean capable){
        response.success = capable;
    }

    private void setConfigPath(String configPath){
        response.message = configPath;
    }

    @Override
    public AuthResponse fetchResponse(AMUrl gatewayUrl, String clientType, String authType) throws AuthManException
    {
        // Created before the helpers run because setVpnCapable and setConfigPath write into it;
        // with a null Context, the response keeps AuthResponse's defaults.
        response = new AuthResponse();

        boolean contextIsNull = (context == null);

        if(!contextIsNull)
        {
            String configFile = fetchVpnConfig(gatewayUrl, clientType, authType);
            loadVpnConfig(configFile);
        }

        return response;
    }

    /**
     * Deletes all files in the app's private "vpn" directory.
     */
    public static void deleteVpnConfigFiles(Context context) {

        AuthUtils.logTrace("deleteVPNConfigFiles called.");

        // getDir creates the directory if missing, and list returns null on an I/O error, which
        // skips deletion; any exception is logged and swallowed.
        if (context != null) {
            try {
                File vpnDir = context.getDir("vpn", Context.MODE_PRIVATE);

                // Read the file name
                String[] vpnFiles = vpnDir.list();
                if (vpnFiles != null)
                {
                    // Delete all vpn files in the list
                    for (String vpnFile : vpnFiles)
                    {
                        FileUtils.deleteQuietly(new File(vpnDir, vpnFile));
                    }
                }
            }

            catch (Exception e) {
                AuthUtils.logFormattedInfo("deleteVPNConfigFiles encountered exception: %s", e);
            }
        }
    }
}
