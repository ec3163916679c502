/*
 * An RxJava Consumer for the error path of a store URL fetch, which passes the failure on to an
 * ActiveStoreCallback.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import io.reactivex.functions.Consumer

internal class StoreUrlErrorConsumer<T>(
    private val callback: ActiveStoreCallback,
) : Consumer<T> {

    // On failure an empty store URL is reported.
    fun handleStoreUrlError(error: Throwable) {
        callback.onStoreUrlFetchResponse(responseValue = "")
    }

    override fun accept(storeUrl: T) {
        // The item must be a Throwable, or this cast throws ClassCastException.
        handleStoreUrlError(storeUrl as Throwable)
    }
}
