/*
 * Builds a TLS SSLSocketFactory backed by a new HubTrustManager. It uses the first installed
 * security provider, in preference order, that supports TLS, skipping one provider by name. A
 * provider without TLS is passed over unless it is the last one, in which case SSLFactoryException
 * is thrown. A KeyManagementException from init also becomes SSLFactoryException.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLSocketFactoryCreator
{
    public static SSLSocketFactory createSslSocketFactory() throws SSLFactoryException {
        TrustManager trustManagers = new HubTrustManager();

        final Provider[] secProviders = Security.getProviders();

        for (int index = 0, len = secProviders.length; index < len; index++) {
            try {
                if(secProviders[index].getName().equalsIgnoreCase("CitrixJSSE")) {
                    continue;
                }
                SSLContext sslContext = SSLContext.getInstance("TLS", secProviders[index]);
                Log.i("HubScreen", "createJavaSSLSocketFactory.provider=" + secProviders[index]);
                TrustManager[] trustManager = new TrustManager[] { trustManagers };
                sslContext.init(null, trustManager, null);
                return sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                // For example, with three providers and none supporting TLS, the first two
                // failures are skipped and the third throws.
                if (index == secProviders.length - 1) {
                    throw new SSLFactoryException("No available provider found!");
                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // Only the cause of the KeyManagementException is kept, not the exception itself.
                throw new SSLFactoryException(e.getMessage(), e.getCause());
            }
        }

        // Reached only when the loop ends without returning, for example when the last provider is
        // the skipped one and no earlier provider had TLS.
        return null;

    }
}
