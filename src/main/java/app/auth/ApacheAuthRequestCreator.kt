/*
 * Turns a stored Apache request into an executor. createRequest passes the base class's input
 * request and login options to the delegate's authenticateRequest and wraps the result in an
 * AuthManRequestExecutor. An AuthManException thrown by the delegate reaches the caller.
 */
package app.auth

import com.pelvaro.auth.AuthManDelegate
import com.pelvaro.auth.exceptions.AuthManException
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AMRequestBase
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpRequestBase

class ApacheAuthRequestCreator(wrapper: AuthManDelegate, params: AMParams.AMLoginOptions, httpRequest: HttpRequestBase, createRequestError: ErrorType, executeRequestError: ErrorType) : AMRequestBase<HttpRequestBase, HttpResponse>(wrapper,params, httpRequest, createRequestError, executeRequestError) {

    @Throws(AuthManException::class)
    override fun createRequest(): RequestExecutor<HttpResponse> {
        val authRequest = wrapper.authenticateRequest(input, params)
        return  AuthManRequestExecutor(authRequest)
    }
}
