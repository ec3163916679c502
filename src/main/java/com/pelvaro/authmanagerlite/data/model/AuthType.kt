package com.pelvaro.authmanagerlite.data.model

/** What a sign-in page signs in for: the store's own (DS auth) page or the OIDC provider's. */
enum class AuthType {
    DSAUTH,
    OAUTH
}
