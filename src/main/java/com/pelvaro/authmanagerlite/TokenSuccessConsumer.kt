/*
 * An RxJava Consumer that passes a token Result to a TokenResponseCallback without changing it.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import io.reactivex.functions.Consumer

internal class TokenSuccessConsumer<T>(private val callback: TokenResponseCallback) : Consumer<T> {
    fun handleTokenResponse(token: Result<RequestTokenResponse>) {
        callback.onTokenFetchResponse(token)
    }

    @Suppress("UNCHECKED_CAST")
    override fun accept(userToken: T) {
        // The RequestTokenResponse type argument is erased, so only Result is checked at runtime;
        // a Result of another type passes here and can fail later, when its value is read.
        handleTokenResponse(userToken as Result<RequestTokenResponse>)
    }
}
