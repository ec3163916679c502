package app.auth

import auth.AuthInteractor
import com.pelvaro.auth.AuthManDelegate
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMRequestBase
import com.pelvaro.client.Receiver.repository.authMan.OkApacheClient
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

/**
 * Sends a store request through the auth library (AML): the library supplies the token, and the
 * request goes out over the store's OkHttp client.
 */
class AmlRequestExecutor(wrapper: AuthManDelegate, params: AMParams.AMLoginOptions, httpRequest: HttpRequestBase, createRequestError: ErrorType, executeRequestError: ErrorType) : AMRequestBase<HttpRequestBase, HttpResponse>(wrapper, params, httpRequest, createRequestError, executeRequestError) {

    override fun createRequest(): RequestExecutor<HttpResponse> {
        val client = OkApacheClient(CachedOkHttpClientProvider.getClient(params.storeId))
        return ApacheAuthRequest(client, input, params, executeRequestError, AuthInteractor())
    }
}
