/*
 * Builds the redirect targets that an auth web view returns to. The DS scheme is formed once from
 * the package name of the Context taken from Koin. It is also appended as a query parameter to a
 * given URL. The OAuth redirect instead comes from the OIDC configuration that the client
 * dependency returns for a store URL. The Koin lookups are lazy, but the scheme property below is
 * set at construction, so the Context must be resolvable when this class is created.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.qualifier.named

/**
 * Common provider for the WebView redirection schemes.
 */
class CitrixAuthWebViewSchemeProvider : AMLKoinComponent {
    private val contextScope = getKoin().rootScope
    private val contextDelegate = lazy { contextScope.get<Context>(Context::class, null, null) }
    private val context: Context by contextDelegate

    /**
     * Selects the named binding, so another unqualified IAMLClientDependency registration is not
     * used.
     */
    private val amClientDependencyQualifier = named("amlClientDependencyWrapper")

    private val amClientDependencyScope = getKoin().rootScope
    private val amClientDependencyDelegate = lazy {
        amClientDependencyScope.get<IAMLClientDependency>(
            IAMLClientDependency::class, amClientDependencyQualifier, null
        )
    }

    private val amClientDependency: IAMLClientDependency by amClientDependencyDelegate

    private val CITRIX_DSAUTH_WEB_VIEW_SCHEME_FORMAT = "citrixauthwebviewdone://%s"

    private val DS_AUTH_WEB_VIEW_URL_QUERY_PARAMETER = "_ri"

    private val CITRIX_AUTH_WEB_VIEW_SCHEME: String = String.format(
        CITRIX_DSAUTH_WEB_VIEW_SCHEME_FORMAT, *arrayOf(
            context.packageName
        )
    )

    fun getCitrixDSAuthWebViewScheme() = CITRIX_AUTH_WEB_VIEW_SCHEME


    fun getCitrixOAuthWebViewScheme(storeUrl: String): String {
        val oidcConfiguration = amClientDependency.getOIDCConfiguration(storeUrl)
        // Throws NullPointerException if no OIDC configuration exists for the store URL.
        return oidcConfiguration!!.oauthRedirectUri
    }

    /**
     * Appends redirection scheme to the passed url
     * @param webViewUrl DS authWebview url
     * @return Modified URL with redirection scheme
     */
    fun getDSAuthWebViewUrlScheme(webViewUrl: String): String {
        return Uri.parse(webViewUrl).buildUpon().appendQueryParameter(
            DS_AUTH_WEB_VIEW_URL_QUERY_PARAMETER,
            getCitrixDSAuthWebViewScheme()
        ).toString()
    }

}
