/*
 * Adapts the auth library's RequestExecutor to the app's RequestExecutor<HttpResponse>, forwarding
 * execute and toString; AuthManException propagates unchanged.
 */
package app.auth

import com.pelvaro.auth.exceptions.AuthManException
import org.apache.http.HttpResponse

class AuthManRequestExecutor (private val authManRequest : com.pelvaro.auth.RequestExecutor) : RequestExecutor<HttpResponse> {

    @Throws(AuthManException::class)
    override fun execute(): HttpResponse {
        return authManRequest.execute()
    }

    override fun toString(): String {
        return authManRequest.toString()
    }
}
