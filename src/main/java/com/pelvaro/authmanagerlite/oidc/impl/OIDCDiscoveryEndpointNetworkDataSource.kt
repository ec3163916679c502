/*
 * Fetches an OIDC discovery document from a URL and parses it into an endpoint object delivered
 * through an RxJava Observable. The HTTP call runs synchronously inside Observable.create, so it
 * executes on the subscriber's scheduler and repeats for each subscription. The network provider
 * and logger come lazily from the Koin root scope.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import io.reactivex.Observable
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import com.pelvaro.authmanagerlite.data.parser.OIDCDiscoveryEndpointParser
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import java.net.HttpURLConnection

internal class OIDCDiscoveryEndpointNetworkDataSource : AMLKoinComponent {

    private val TAG = "OIDCNwDataSource"
    private val scope = getKoin().rootScope

    private val networkTokenProvider: AMLNetworkProvider by lazy {
        scope.get<AMLNetworkProvider>(AMLNetworkProvider::class, null, null)
    }

    private val logger: ILogger by lazy {
        scope.get<ILogger>(ILogger::class, null, null);
    }

    /**
     * On success, emits exactly one parsed value and then completes; any other outcome ends in
     * onError with no value.
     */
    fun getOIDCDiscoveryEndPoints(oidcEndpointParams: OIDCEndpointParams): Observable<OIDCDiscoveryEndPoint> {
        return Observable.create { emitter ->
            try {
                val response =
                    networkTokenProvider.tokenFetchApi.getFromUrl(oidcEndpointParams.url).execute();
                // Only an exact 200 counts as success, so a 204 or any other 2xx takes the error
                // branch too.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    val responseBody = response.body();
                    val parser = OIDCDiscoveryEndpointParser(responseBody).parse();
                    emitter.onNext(parser);
                    emitter.onComplete();
                } else {
                    logger.error(
                        TAG,
                        "Unexpected response type from server " + response.code()
                    )
                    // The status travels in the exception, so a 404 yields
                    // UnexpectedResponseCode(404).
                    emitter.onError(
                        UnexpectedResponseCode(response.code())
                    )
                }
            } catch (e: AMLException) {
                // Only AMLException is logged and forwarded here, covering parse failures.
                logger.error(TAG, "Error parsing oidc discovery endpoints " + e)
                emitter.onError(e);
            }
        }
    }
}
