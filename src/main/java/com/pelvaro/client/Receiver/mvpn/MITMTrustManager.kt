/*
 * Builds an X509 trust manager whose only trust anchor is the MicroVPN tunnel certificate, which
 * it fetches from the SDK. Server-certificate checks go to the platform trust manager built from
 * that one-entry key store. The init block runs once, on first access of the object, and stores
 * the first X509TrustManager the factory returns in delegate, which checkServerTrusted and
 * getAcceptedIssuers then read. Because init reads the injected context, Koin must be started
 * before this object is first touched.
 */
package com.pelvaro.client.Receiver.mvpn

import android.annotation.SuppressLint
import android.content.Context
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.mvpn.api.MicroVPNSDK
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.koin.core.KoinComponent
import org.koin.core.inject

object MITMTrustManager : X509TrustManager, KoinComponent {
    private val logger: Logger by inject()
    private val context: Context by inject()
    /**
     * Stays null if the factory yields no X509TrustManager; every method that reads it handles
     * that case.
     */
    private var delegate: X509TrustManager? = null

    init {
        // Trust store holding only the MicroVPN tunnel certificate
        val providers =
            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // load(null, null) makes an empty in-memory store; setCertificateEntry fails on a
                // KeyStore that was never loaded.
                load(null, null)
                setCertificateEntry(TUNNEL_CERT_ALIAS, MicroVPNSDK.getTunnelCertificate(context))
            }
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(providers)
            for (trustManager in trustManagers) {
                if (trustManager is X509TrustManager) {
                    delegate = trustManager
                    break
                }
            }
        }
    }

    @SuppressLint("TrustAllX509TrustManager")
    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String,
    ) {
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(
        certChain: Array<X509Certificate>,
        authType: String,
    ) {
        // A missing delegate becomes a CertificateException, so the catch logs it and rethrows it
        // like any other rejected chain.
        try {
            (delegate ?: throw CertificateException("No X509TrustManager available"))
                .checkServerTrusted(certChain, authType)
        } catch (e: CertificateException) {
            logger.error("MVPN-Workspace", "Server cert trust validation failed inside TunnelTrustManager")
            throw e
        }
    }

    /**
     * Returns null rather than an empty array when no delegate was found.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate>? = delegate?.acceptedIssuers

    private const val TUNNEL_CERT_ALIAS = "TunnelCertificateAlias"
}
