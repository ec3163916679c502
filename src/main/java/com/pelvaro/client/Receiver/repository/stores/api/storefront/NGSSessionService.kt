/*
 * Retrieves a string for a StoreFront store from its NetScaler session URL and delivers it through
 * an Observable. fetchNgsDetails sends a GET with an accept-all header via
 * AuthManService.fetchToken and emits the returned string. It emits SessionFailedError instead
 * when the URL is missing, the result is empty or the fetch throws AMException.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.cookie.HttpGetRequest
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.common.SessionFailedError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.HttpUtil
import org.koin.core.KoinComponent
import org.koin.core.inject
import io.reactivex.Observable

class NGSSessionService: KoinComponent {

    private val TAG = "NGSDetailsService"

    private val authManager by inject<AuthManService>()
    private val logger by inject<Logger>()

    fun fetchNgsDetails(store: StoreFrontStore): Observable<String> {
        logger.debug(TAG, "Getting NGS details from network")

        // Nothing is requested until subscription, and each subscriber triggers its own fetch.
        val ngsSessionResponse: Observable<String> = Observable.create { emitter ->
            val params: AMParams.AMLoginOptions = AMParams.AMLoginOptions()
            params.setStoreId(store.getStoreId())

            val netscalerUrl: String? = store.getNetscalerSessionUrl()
            // A null or empty URL ends with SessionFailedError without touching the network; in
            // the else branch netscalerUrl is smart-cast to a non-null String.
            if (netscalerUrl.isNullOrEmpty()) {
                emitter.onError(SessionFailedError("netscalerUrl address is null"))
            } else {
                val httpGet = HttpGetRequest(netscalerUrl)
                HttpUtil.setCommonGetHeaders(httpGet)
                HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_ALL)

                try {
                    val fetchTokenResult = authManager.fetchToken(params, httpGet)
                    // A null or empty result counts as a failure rather than as an emitted value.
                    if (!fetchTokenResult.isNullOrEmpty()) {
                        logger.info(TAG, "NGS details fetched successfully")
                        emitter.onNext(fetchTokenResult)
                    } else {
                        logger.info(TAG, "NGS details fetch failed")
                        emitter.onError(SessionFailedError("AAAC details are null"))
                    }
                } catch (ex: AMException) {
                    emitter.onError(SessionFailedError("AMException occurred while fetching NGS details"))
                    logger.debug(TAG, "AMException occurred while fetching NGS details")
                }
            }
            // This runs on every path. After onError the emitter is already terminated, so
            // subscribers see only the error; on success they see one onNext and then completion.
            emitter.onComplete()
        }
        return ngsSessionResponse
    }

}
