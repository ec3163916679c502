package com.pelvaro.authmanagerlite.userinfo.contracts

/** Receives the active store url; an empty string when it can't be read. */
interface ActiveStoreCallback {
    fun onStoreUrlFetchResponse(responseValue: String)
}
