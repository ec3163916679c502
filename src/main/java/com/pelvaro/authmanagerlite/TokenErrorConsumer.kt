/*
 * An RxJava Consumer for token fetch errors that reports each one to a TokenResponseCallback as a
 * failed Result.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import io.reactivex.functions.Consumer

    internal class TokenErrorConsumer<T>(private val callback: TokenResponseCallback) : Consumer<T> {
        fun handleTokenError(error: Throwable) {
            callback.onTokenFetchResponse(responseValue = Result.Failure(error = error))
        }

        override fun accept(userToken: T) {
            // The item must be a Throwable, or the cast throws ClassCastException; a valid error
            // is wrapped, not rethrown.
            handleTokenError(userToken as Throwable)
        }
    }
