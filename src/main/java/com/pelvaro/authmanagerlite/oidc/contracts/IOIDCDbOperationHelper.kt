package com.pelvaro.authmanagerlite.oidc.contracts

import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams

/** Saves an OIDC token (here and to trusted apps) and discards a store's token. */
interface IOIDCDbOperationHelper {
    fun saveOAuthToken(oidcDbParam: OIDCDbDataParams)

    fun discardOAuthToken(storeUrl: String)
}
