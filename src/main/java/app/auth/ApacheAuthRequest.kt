/*
 * Adapts Apache HttpClient requests and responses to the generic wrapper base class, with each
 * override supplying one Apache-specific operation. Requests are classified as POST, HEAD or GET
 * from their subclass. Their URL, headers and entity body are read out into plain maps and OkHttp
 * bodies. Sending goes through the OkApacheClient, which also turns an OkHttp failure Response
 * back into an HttpResponse so every result has the same Apache type.
 */
package app.auth

import app.cookie.HttpHeadRequest
import auth.AuthInteractor
import app.cookie.HttpPostRequest
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMLWrapperRequestBase
import com.pelvaro.client.Receiver.repository.authMan.HttpEntityRequestBody
import com.pelvaro.client.Receiver.repository.authMan.OkApacheClient
import com.pelvaro.sdk.auth.model.AuthRequest.RequestType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase
import java.net.URL

class ApacheAuthRequest(okApacheClient: OkApacheClient,
                        httpRequest: HttpRequestBase,
                        amlParams: AMParams.AMLoginOptions,
                        executeError: ErrorType,
                        interactor: AuthInteractor
) : AMLWrapperRequestBase<HttpRequestBase, HttpResponse, OkApacheClient>(okApacheClient, httpRequest, amlParams, executeError, interactor) {

    /**
     * Kept as its own field because the constructor parameter is only forwarded to the base class;
     * getExecuteError exposes it.
     */
    private val executeError: ErrorType = executeError
    private val contentTypeHeaderName: String = "Content-Type"

    /**
     * Only the two app subclasses are told apart; every other HttpRequestBase subclass is reported
     * as GET.
     */
    override fun getRequestType(request: HttpRequestBase): RequestType {
        return when (request) {
            is HttpPostRequest -> {
                RequestType.POST
            }
            is HttpHeadRequest -> {
                RequestType.HEAD
            }
            else -> {
                RequestType.GET
            }
        }
    }

    /**
     * The optional body is passed separately so the client can attach it to the converted
     * HttpResponse.
     */
    override fun transformFailureResponse(client: OkApacheClient, response: Response, context: ResponseBody?): HttpResponse {
        return client.toHttpResponse(response, context)
    }

    /**
     * Mutates and returns the same request; setHeader replaces any existing header of that name
     * instead of adding a second one.
     */
    override fun addHeader(request: HttpRequestBase, header: String, value: String): HttpRequestBase {
        request.setHeader(header, value)
        return request
    }

    override fun sendRequest(client: OkApacheClient, request: HttpRequestBase): HttpResponse {
            return client.execute(request)
    }

    override fun getStatusCode(response: HttpResponse): Int {
       return response.statusLine.statusCode
    }

    /**
     * Returns an empty string when the header is absent, because getFirstHeader returns null
     * in that case.
     */
    override fun getResponseHeader(response: HttpResponse, header: String): String {
        return response.getFirstHeader(header)?.value ?: ""
    }

    override fun getEndpointUrl(request: HttpRequestBase): URL {
        // URI.toURL throws IllegalArgumentException when the URI is not absolute.
        return request.uri.toURL()
    }

    /**
     * A body is built only when the request can carry an entity, has one set, and has a
     * Content-Type header; a GET, an entity-less POST or a POST without Content-Type all yield
     * null.
     */
    override fun buildRequestBody(request: HttpRequestBase): RequestBody? {
        if (request is HttpEntityEnclosingRequest) {
            val requestEntity = request.entity
            if (requestEntity != null) {
                val contentTypeHeader = request.getFirstHeader(contentTypeHeaderName);
                if (contentTypeHeader != null) {
                    return HttpEntityRequestBody(requestEntity, contentTypeHeader.value)
                }
            }

        }
        return null
    }

    /**
     * Repeated header names collapse to the last value seen, e.g. Accept: a then Accept: b gives
     * Accept=b.
     */
    override fun buildHeaders(request: HttpRequestBase): HashMap<String, String> {
        val headerMap = HashMap<String, String>()
        val headers = request.allHeaders
        for (requestHeader in headers) {
            headerMap[requestHeader.name] = requestHeader.value
        }
        return headerMap
    }

    fun getExecuteError() = executeError
}
