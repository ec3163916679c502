/*
 * Downloads the lease properties JSON for a store. fetchLeaseProperties builds login options from
 * the store and rejects an empty URL. It then gets a GET request from createRequest, adds the
 * common, customer ID and JSON accept headers, and lets the auth manager fetch the response
 * stream, which it reads into a string. Authentication and I/O errors are logged and give a null
 * result.
 */
package com.pelvaro.client.Receiver.shield.init

import app.cookie.HttpGetRequest
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.Receiver.util.IoUtils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.IOException
import java.io.InputStream
import java.net.URI

class LeasePropertiesService: KoinComponent {
    private val tag: String = "Shield:LeasePropertiesService"

    /**
     * Injected lazily through Koin, so a module must provide AuthManService before
     * fetchLeaseProperties first runs.
     */
    private val authManager: AuthManService by inject()

    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesService = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance: LeasePropertiesService = LeasePropertiesService()
    }

    /**
     * Download the lease properties json string from serviceUrl
     *
     * @param storeFront To get the sessionHost as customer ID, storeId
     * @param serviceUrl url from where to fetch properties
     * @param isUiAllowed flag passed to the authentication login options
     *
     * @return String of lease properties json string
     *         Null, in case of failure
     */
    fun fetchLeaseProperties(storeFront: StoreFrontStore, serviceUrl: String, isUiAllowed: Boolean): String?{
        val options: AMParams.AMLoginOptions = AMParams.AMLoginOptions().apply {
            storeId = storeFront.storeId
            allowUi =  true
            allowCancel = isUiAllowed
        }

        // An empty URL returns null with no network call. A URL that is not empty but is malformed
        // makes the URI constructor throw URISyntaxException, which is not caught here.
        if (serviceUrl.isEmpty()) {
            AppLog.error(tag, "Properties Url is empty.")
            return null
        }
        val request: HttpGetRequest = createRequest(URI(serviceUrl))
        HttpUtil.setCommonGetHeaders(request)
        HttpUtil.setCustomerId(request, storeFront.sessionHost)
        HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

        // Set only when readToString returns, so either caught exception leaves it null.
        var propertiesString: String? = null
        var content: InputStream? = null
        try {
            content = authManager.fetchHeaderStream(options, request)
            propertiesString = IoUtils.readToString(content)
        } catch (e: AMException) {
            AppLog.error(tag, "AMException occurred while downloading lease properties json string")
        } catch (e: IOException) {
            AppLog.error(tag, "ParserException occurred while parser lease properties json string")
        } finally {
            // Runs after success and failure alike. When fetchHeaderStream threw, content is still
            // null and nothing is closed.
            content?.close()
        }
        return propertiesString
    }

    fun createRequest(uri: URI): HttpGetRequest {
        return HttpGetRequest(uri)
    }
}
