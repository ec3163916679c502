/*
 * Downloads a store's lease service-endpoints document as XML over an authenticated GET and parses
 * it into LeaseServiceEndpoints. Login options carry only the store id. Common GET headers and an
 * XML accept header are set, the stream from AuthManService.fetchRedirectStream is given to a
 * parser from DependencyFactory, and the parser's generated result is returned. AMException and
 * ParserException are logged and turn into null. The response stream is closed on every path that
 * opened it.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.HttpUtil
import app.cookie.HttpGetRequest
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException

class LeaseEndpointService : KoinComponent {

    companion object {
        @JvmStatic
        fun getInstance(): LeaseEndpointService = InstanceHolder.instance
        private object InstanceHolder {
            val instance = LeaseEndpointService()
        }
    }
    
    private val tag: String = "Shield:LeaseEndpointService"
    private val authManagerDelegate by lazy { inject<AuthManService>() }
    private val authManager: AuthManService get() = authManagerDelegate.value

    @Throws(IOException::class, URISyntaxException::class, XmlPullParserException::class)
    fun fetchEndpoints(storeFront: StoreFrontStore, serviceUrl: String): LeaseServiceEndpoints? {
        var loginOptions = AMParams.AMLoginOptions()
        var response: InputStream? = null
        var endpoints: LeaseServiceEndpoints? = null

        loginOptions.setStoreId(storeFront.storeId)

        // Only a zero-length string is rejected here; a blank but non-empty URL goes on to URI
        // parsing.
        if (serviceUrl.isEmpty()) {
            AppLog.error(tag, "ServiceEndpoint is empty.")
            return null
        }
        val hgr = createHttpGet(URI(serviceUrl))
        HttpUtil.setCommonGetHeaders(hgr)
        HttpUtil.setAcceptHeader(hgr, HttpUtil.AcceptHeaderType.ACCEPT_XML_CONTENT_TYPE)

        try {
            response = authManager.fetchRedirectStream(loginOptions, hgr)
            val parser = DependencyFactory.getLeasingServiceEndpointsParser()
            // parse consumes the stream before generate is asked for the result.
            parser.parse(response)
            endpoints = parser.generate()
        } catch (e: AMException) {
            AppLog.error(tag, "AMException occurred while downloading lease document")
        } catch (e: ParserException) {
            AppLog.error(tag, "ParserException occurred while parser lease document")
        } finally {
            // The response is still null if the fetch threw, so close runs only for a stream that
            // was actually obtained. An IOException from close propagates.
            response?.close()
        }
        // Still null whenever either catch branch ran.
        return endpoints
    }

    fun createHttpGet(uri: URI): HttpGetRequest {
        return HttpGetRequest(uri)
    }
}
