package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/** Destroys a token at the server that issued it; both return what the server answered. */
interface IDestroyTokensUtils {
    fun destroyToken(requestTokenResponse: RequestTokenResponse): Int

    fun destroyToken(token: String, storeUrl: String): Int
}
