package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.net.http.SslError
import android.os.Bundle
import android.os.Looper
import android.os.Messenger
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.StoreShortcutHelper
import com.pelvaro.mvpn.api.MicroVPNSDK
import com.pelvaro.mvpn.api.WorkspaceBundleConstants.SplitTunnelMode
import com.pelvaro.mvpn.exception.MvpnException
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException
import org.koin.core.KoinComponent
import org.koin.core.inject
import app.featureflag.FeatureFlags
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.regex.Pattern

object TunnelUtility : KoinComponent {
    const val TAG = "MVPN-Workspace"
    private val logger: Logger by inject()

    private val SAAS_POLICY_HOST_PATH_PATTERN =
        Pattern.compile("^(\\*.)?(\\*.)?([^\\/\\s]+)(\\/\\*|\\/)?(.*)?$", Pattern.DOTALL)
    private val SAAS_POLICY_PATTERN = Pattern.compile("^(\\*.)?([^\\/\\s]+)(\\/\\S+)?$", Pattern.DOTALL)

    @JvmStatic
    fun canTunnel(): Boolean {
        // finds FTA store and if it exists check Feature flag
        val storeRepository: IStoreRepository by inject()
        // Without an FTA store the tunnel is never allowed, whatever the feature flag says.
        val store = StoreShortcutHelper.findFtaStore(storeRepository)
        return if (store != null) {
            val featureFlagManager : FeatureFlags by inject()
            featureFlagManager.isFeatureEnabled(R.string.rfandroid_7537_vpn_ga, store.storeId)
        } else {
            false
        }
    }

    @JvmStatic
    fun enableWebViewTunnel(
        context: Context,
        webView: WebView,
        client: WebViewClient?
    ): Boolean {
        // Returns false instead of throwing when the tunnel has not started or the SDK fails, so
        // callers can fall back to an untunnelled WebView.
        try {
            if (client != null) {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView, client)
            } else {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView)
            }
            return true
        } catch (e: NetworkTunnelNotStartedException) {
            logger.error("MVPN-Workspace", "NetworkTunnelNotStartedException occurred while enabling WebView tunnelling, ${e.message}")
        } catch (e: MvpnException) {
            logger.error("MVPN-Workspace", "MvpnException occurred while enabling WebView tunnelling, ${e.message}")
        }
        return false
    }

    @JvmStatic
    fun splitHostAndPath(pattern: String): Pair<String?, String?>? {
        val matcher = SAAS_POLICY_HOST_PATH_PATTERN.matcher(pattern)
        if (matcher.find()) {
            val rootDomain = matcher.group(3)
            val path = matcher.group(5)

            return Pair(rootDomain, path)
        }
        return null
    }

    @JvmStatic
    fun getSplitTunnelConfig(webSaaSPolicyDocument: WebSaaSPolicyDocument): Pair<SplitTunnelMode, Pair<ArrayList<String>?, ArrayList<String>>> {
        val rootDomain = HashSet<String>()
        val domainListWithPath = HashSet<String>()
        var starPolicy: WebSaaSPolicyDocument.Policy? = null

        for (policy in webSaaSPolicyDocument.policies) {
            if (policy.patterns.size == 1 && "*/*" == policy.patterns[0]) {
                // policy that has */* is to be enforced even if we exclude the service domains
                // from split tunnelling.
                starPolicy = policy
                continue
            }
            for (pattern in policy.patterns) {
                splitHostAndPath(pattern)?.let{(domain, path) ->
                    if (domain != null) {
                        // A domain can end up in both sets; the removeAll below keeps it only in
                        // domainListWithPath, so a disabled path-free pattern never overrides
                        // another pattern on the same domain.
                        if (policy.webSaaSPolicy.isProxyTrafficEnabled()) {
                            // Enabled policies are added to domainListWithPath directly
                            domainListWithPath.add(domain)
                        } else if (path.isNullOrEmpty()) {
                            // Disabled policies which don't have subpath can be safely added to the rootDomain
                            rootDomain.add(domain)
                        } else {
                            domainListWithPath.add(domain)
                        }
                    }
                }
            }
        }

        // remove any domains with path patterns from rootDomain
        rootDomain.removeAll(domainListWithPath)

        // ensure that we don't tunnel or split tunnel the service domains
        val neverSplitDomains = arrayListOf<String>("*.tenant-portal.example", "*.tenant-staging.example")

        val splitTunnelMode: SplitTunnelMode

        val enforcedDomains: ArrayList<String>?

        if (starPolicy != null && starPolicy.webSaaSPolicy.isProxyTrafficEnabled()) {
            // if Enabled */* policy exists then enforce all policies, while excluding the service domains
            if (rootDomain.isNotEmpty()) {
                // there are few policies that are disabled
                // so when we receive a request with no split tunnel
                // add the domain list that needs split tunnelling
                splitTunnelMode = SplitTunnelMode.REVERSE
                // In REVERSE mode the disabled path-free domains are the listed ones, and they are
                // also added to the never-split list alongside the service domains.
                enforcedDomains = ArrayList(rootDomain)
                neverSplitDomains.addAll(rootDomain)
            } else {
                // With an enabled global policy and no disabled path-free domains, everything is
                // tunnelled and no enforced list is returned.
                splitTunnelMode = SplitTunnelMode.OFF
                enforcedDomains = null
            }
        } else {
            // only domains of enabled policies or of patterns with a path are tunnelled
            splitTunnelMode = SplitTunnelMode.ON
            // Without an enabled global policy, including a disabled one, only domains of enabled
            // policies or of patterns carrying a path are listed.
            enforcedDomains = ArrayList(domainListWithPath)
        }

        // Pair<splitTunnelMode, Pair<enforcedDomains, neverSplitDomains>>
        return Pair(splitTunnelMode, Pair(enforcedDomains, neverSplitDomains))
    }

    @JvmStatic
    fun isMainThread(): Boolean {
        // Compares thread ids rather than Looper instances, so it works from threads with no
        // Looper.
        return Looper.getMainLooper().thread.id == Thread.currentThread().id
    }

    // Decides whether SSLError is mitm SSL error or not.
    @JvmStatic
    fun isSSLErrorFromMITMProxy(error: SslError): Boolean {
        val primaryError = error.primaryError
        logger.info("MVPN-Workspace", "isSSLErrorFromMITMProxy() called, primaryError : $primaryError")
        // Only untrusted-certificate errors are checked; expired, mismatched or other errors
        // always return false.
        if (primaryError == SslError.SSL_UNTRUSTED) {
            val cert = error.certificate
            val nameToCheck = cert.issuedTo.dName
            logger.debug("MVPN-Workspace", "Issued to dName : $nameToCheck")
            try {
                // The platform SslCertificate does not expose its X509Certificate publicly, so the
                // private field is read by reflection; if the field is missing or inaccessible the
                // error is treated as not coming from the proxy.
                val x509CertificateField =
                    cert.javaClass.getDeclaredField("mX509Certificate")
                x509CertificateField.isAccessible = true
                val x509Certificate = x509CertificateField[cert] as X509Certificate
                // Returns true only when MITMTrustManager accepts the chain; any
                // CertificateException means the error is left for the caller to handle as a
                // normal SSL error.
                MITMTrustManager
                    .checkServerTrusted(arrayOf(x509Certificate), "generic")
                logger.info("MVPN-Workspace", "MITM certificate error successfully verified")
                return true
            } catch (e: CertificateException) {
                logger.debug("MVPN-Workspace", "Not a MITM SSL certificate error. Got CertificateException while verifying cert chain")
            } catch (e: IllegalAccessException) {
                logger.error("MVPN-Workspace", "Got IllegalAccessException inside onReceivedSslError(), $e")
            } catch (e: NoSuchFieldException) {
                logger.error("MVPN-Workspace", "Got NoSuchFieldException inside onReceivedSslError(), $e")
            }
        }
        return false
    }

    @JvmStatic
    fun startTunnel(context: Context, messenger: Messenger, bundle: Bundle) {
        MicroVPNSDK.startTunnel(
            context,
            messenger,
            bundle
        )
    }

    @JvmStatic
    fun stopTunnel(context: Context) {
        MicroVPNSDK.stopTunnel(context)
    }

    fun matchUrlPattern(caseSensitiveUrl: String, caseSensitivePattern: String): Int {
        // Consider urls and patterns as case insensitive
        val url: String = caseSensitiveUrl.lowercase(Locale.getDefault())
        val urlPattern: String = caseSensitivePattern.lowercase(Locale.getDefault())
        try {
            val urlString = URL(url)
            if (urlPattern == "*/*") {
                return 0 // given url matches with global pattern
            }
            val baseUrl: String = urlString.host
            var urlPath: String? = urlString.path
            if (urlPath == "/") {
                // When URL is initialised with url containing http://www.example.com/
                // it will return "/" as path. We don't want to handle "/".
                // "/" doesn't mean anything in the pattern. It can be safely ignored.
                urlPath = null
            }
            // 1- host part of the pattern may have a leading "*."
            // 2- path part of the pattern may have a trailing "/" or "/*"
            val matcher = SAAS_POLICY_PATTERN.matcher(urlPattern)
            if (matcher.find()) {
                val hasLeadingStar = matcher.group(1) != null
                val patternBase = matcher.group(2)!!
                val patternPath = matcher.group(3)
                // With a leading "*." the host must equal the pattern base or end with "." followed
                // by it, so "*.b.com" matches "a.b.com" but not "ab.com"; without the star the host
                // must be equal.
                if (!(hasLeadingStar && (baseUrl == patternBase || baseUrl.endsWith(".$patternBase")) ||
                        !hasLeadingStar && baseUrl == patternBase)
                ) {
                    // if base url doesn't match, then UrlPattern is considered NOT matched with the given Url.
                    return -1
                }

                // At this point the provided url matches the base pattern.
                if (patternPath.isNullOrEmpty() || patternPath == "/*") { // if patternPath is not present
                    // then it is already sure that providedUrl matches with urlPattern.
                    return patternBase.length
                }

                // so patternPath is present and needs to be handled
                // trim a trailing '*' or append '/' to get the actual pattern path
                var basePath: String = patternPath
                if (basePath.endsWith("/*")) {
                    basePath = basePath.substring(0, basePath.length - 1)
                } else if (basePath.endsWith("*")) {
                    basePath = basePath.substring(0, basePath.length - 1)
                } else {
                    if (!basePath.endsWith('/')) {
                        // add "/" postfix only when there is neither any existing '/' nor '*' at the end.
                        basePath += "/"
                    }
                }

                // if the pattern path ends with '/'
                // make similar format for url path.
                if (basePath.endsWith('/') && urlPath != null && !urlPath.endsWith('/')) {
                    // "/x" in the URL becomes "/x/" so it still matches a pattern path of "/x/".
                    urlPath += "/"
                }
                return if ((!urlPath.isNullOrEmpty() &&
                            urlPath.startsWith(basePath))
                ) basePath.length + patternBase.length
                else -1
            }
        } catch (e: MalformedURLException) {
            AppLog.debug("MAMAppLogProvider", "MalformedURLException %s", e.toString())
        }
        return -1
    }
}
