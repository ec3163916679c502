/*
 * An RxJava Consumer that hands a fetched store URL to an ActiveStoreCallback.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import io.reactivex.functions.Consumer

internal class StoreUrlSuccessConsumer<T>(
    private val callback: ActiveStoreCallback,
) : Consumer<T> {

    fun handleStoreUrl(storeUrl: String?) {
        // A null URL throws NullPointerException here, so the callback is never reached for null.
        callback.onStoreUrlFetchResponse(responseValue = storeUrl!!)
    }

    override fun accept(storeUrl: T) {
        handleStoreUrl(storeUrl as String?)
    }
}
