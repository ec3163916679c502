package com.pelvaro.authmanagerlite.data.model

/** The OIDC discovery document's url, as a store's OIDC configuration gives it. */
data class OIDCEndpointParams(val url: String)
