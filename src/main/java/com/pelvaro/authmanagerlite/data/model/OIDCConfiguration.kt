/*
 * Holds a store's OIDC client settings. Only the client id, redirect uri and discovery url are
 * required; the rest have defaults.
 */
package com.pelvaro.authmanagerlite.data.model

/** The OIDC client settings a store's sign-in uses. */
data class OIDCConfiguration(
    val athenaClientID: String,
    val oauthRedirectUri: String,
    val oauthDiscoveryEndpointUrl: String,
    val scope: String = "offline_access",
    val promptLoginEnabled: Boolean = false,
    val isCompressedGroupsSupported: Boolean = false,
    val acrValues: String? = null
) {
    /**
     * Another name for promptLoginEnabled.
     */
    val promptLogin: Boolean get() = promptLoginEnabled
}
