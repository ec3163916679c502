package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/** Receives the result of an asynchronous token request. */
interface TokenResponseCallback {
    fun onTokenFetchResponse(responseValue: Result<RequestTokenResponse>)
}
