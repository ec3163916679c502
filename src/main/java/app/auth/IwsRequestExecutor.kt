package app.auth

import auth.AuthInteractor
import com.pelvaro.auth.AuthManDelegate
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMLWrapperRequestBase
import com.pelvaro.client.Receiver.repository.authMan.AMRequestBase
import com.pelvaro.sdk.auth.model.AuthRequest.RequestType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.net.URL

/**
 * Sends an OkHttp request to the workspace services (IWS) with a token from the auth library.
 */
class IwsRequestExecutor(wrapper: AuthManDelegate, params: AMParams.AMLoginOptions, request: Request, createRequestError: ErrorType, executeRequestError: ErrorType) : AMRequestBase<Request, Response>(wrapper, params, request, createRequestError, executeRequestError) {

    override fun createRequest(): RequestExecutor<Response> {
        return OkHttpAuthRequest(CachedOkHttpClientProvider.getClient(params.storeId), input, params, executeRequestError, AuthInteractor())
    }
}

private class OkHttpAuthRequest(client: OkHttpClient, request: Request, amlParams: AMParams.AMLoginOptions, executeError: ErrorType, interactor: AuthInteractor)
    : AMLWrapperRequestBase<Request, Response, OkHttpClient>(client, request, amlParams, executeError, interactor) {

    override fun sendRequest(input: OkHttpClient, body: Request): Response = input.newCall(body).execute()

    override fun buildHeaders(body: Request): HashMap<String, String> {
        val headers = HashMap<String, String>()
        for ((name, value) in body.headers) {
            headers[name] = value
        }
        return headers
    }

    override fun buildRequestBody(body: Request): RequestBody? = body.body

    override fun getEndpointUrl(body: Request): URL = body.url.toUrl()

    override fun getStatusCode(response: Response): Int = response.code

    override fun getRequestType(body: Request): RequestType =
        RequestType.values().firstOrNull { it.name == body.method } ?: RequestType.GET

    override fun addHeader(body: Request, key: String, value: String): Request = body.newBuilder().header(key, value).build()

    override fun getResponseHeader(response: Response, headerName: String): String = response.header(headerName) ?: ""

    override fun transformFailureResponse(input: OkHttpClient, response: Response, responseBody: ResponseBody?): Response =
        response.newBuilder().body(responseBody).build()
}
