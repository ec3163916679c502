/*
 * Builds the XML token documents and the Authorization headers used along the token chain, and
 * checks urls and replies. Challenge fields and tokens go through escape before being placed in
 * the XML. Each document is sent with its own vendor media type from the companion object. The url
 * helpers work on their own, apart from the rest.
 */
package com.pelvaro.authmanagerlite.authtoken

import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.net.URL

/** The CitrixAuth documents and headers the token chain sends, and the checks on what comes back. */
class DSAuthUtils {

    /** scheme://host[:port]/ of a url: what Retrofit is built on. */
    fun getBaseUrl(url: URL): String {
        val port = if (url.port == -1) "" else ":" + url.port
        return url.protocol + "://" + url.host + port + "/"
    }

    /** A hint url with blanks or a doubled slash in its path has to be cleaned before it is used. */
    fun isUnsanitizedUrl(url: String): Boolean = url != sanitizeUrl(url)

    fun sanitizeUrl(url: String): String {
        val trimmed = url.trim()
        val schemeEnd = trimmed.indexOf("://")
        if (schemeEnd < 0) return trimmed
        val rest = trimmed.substring(schemeEnd + 3).replace(Regex("/{2,}"), "/")
        return trimmed.substring(0, schemeEnd + 3) + rest
    }

    /** The request token document for a challenge. */
    fun createRequestBody(challenge: AuthChallenge): RequestBody =
        buildResolveBody(challenge)

    fun buildResolveBody(challenge: AuthChallenge): RequestBody {
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<RequestToken xmlns=\"$REQUEST_TOKEN_NS\">" +
                "<ForService>" + escape(challenge.realm) + "</ForService>" +
                "<ForServiceUrl>" + escape(challenge.url) + "</ForServiceUrl>" +
                "<ReqTokenTemplate>" + escape(challenge.reqTokenTemplate) + "</ReqTokenTemplate>" +
                "</RequestToken>"
        return xml.toRequestBody(REQUEST_TOKEN_TYPE.toMediaType())
    }

    /** The destroy token document for a token. */
    fun createRequestBody(token: String): RequestBody {
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<DestroyToken xmlns=\"$DESTROY_TOKEN_NS\"><Token>" + escape(token) + "</Token></DestroyToken>"
        return xml.toRequestBody(DESTROY_TOKEN_TYPE.toMediaType())
    }

    fun createAuthorizationHeader(token: String): String = "CitrixAuth $token"

    fun buildAuthHeader(accessToken: String): String = "Bearer $accessToken"

    fun createHeaders(token: String): Map<String, String> =
        hashMapOf("Authorization" to createAuthorizationHeader(token))

    fun createRevokeParams(token: String, clientId: String): Map<String, String> =
        hashMapOf("token" to token, "client_id" to clientId)

    /**
     * A missing Content-Type gives false; contains lets a type followed by parameters such as a
     * charset still match.
     */
    fun isRequestTokenResponse(response: Response<String>): Boolean =
        response.headers()["Content-Type"]?.contains(REQUEST_TOKEN_RESPONSE_TYPE) == true

    /**
     * Ampersands are replaced first; done later, the & inside &lt; and the other entities would be
     * escaped again into &amp;lt;.
     */
    private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val REQUEST_TOKEN_NS = "http://citrix.com/delivery-services/1-0/auth/requesttoken"
        const val DESTROY_TOKEN_NS = "http://citrix.com/delivery-services/1-0/auth/destroytoken"
        const val REQUEST_TOKEN_TYPE = "application/vnd.citrix.requesttoken+xml"
        const val DESTROY_TOKEN_TYPE = "application/vnd.citrix.destroytoken+xml"
        const val REQUEST_TOKEN_RESPONSE_TYPE = "application/vnd.citrix.requesttokenresponse+xml"
    }
}
