/*
 * Sends a JSON payload from the shield payload builder to a given call-home URL through the
 * authentication manager and reports success as a Boolean. Callers get the one shared instance
 * from getInstance. postCallHome sets login options from the store front, wraps the payload in a
 * UTF-8 JSON body, adds the common, customer-id and JSON accept headers, and then sends the
 * request.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.shield.utils.CallHomePayloadBuilder
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.HttpUtil
import app.cookie.HttpPostRequest
import app.cookie.StringBodyEntity
import java.io.UnsupportedEncodingException
import java.net.URI
import org.koin.core.KoinComponent
import org.koin.core.inject

class LeaseCallHomeService : KoinComponent {

    companion object {
        /**
         * The nested holder object is initialised on the first getInstance call, so the shared
         * instance is built lazily and only once.
         */
        @JvmStatic
        fun getInstance(): LeaseCallHomeService = InstanceHolder.instance
        private object InstanceHolder {
            val instance = LeaseCallHomeService()
        }
    }
    
    private val tag: String = "Shield:LeaseCallHomeService"
    /**
     * The Koin injection is deferred until authManager is first read, not done when the instance
     * is constructed.
     */
    private val authManagerDelegate by lazy { inject<AuthManService>() }
    private val authManager: AuthManService get() = authManagerDelegate.value
    /**
     * Unlike authManager, the payload builder is resolved eagerly when the instance is
     * constructed.
     */
    private val payloadBuilder: CallHomePayloadBuilder = ServiceLocator.getShieldUtils()

    fun postCallHome(storeFront: StoreFrontStore, callHomeUrl: String, allowCancel: Boolean): Boolean {
        var loginOptions = AMParams.AMLoginOptions()
        loginOptions.setStoreId(storeFront.storeId)
        loginOptions.setAllowUi(true)
        loginOptions.setAllowCancel(allowCancel)
        val callHomeJson = payloadBuilder.buildPayload()

        // A null payload returns false before any request is built or sent.
        if (callHomeJson == null) {
            AppLog.error(tag, "Failed to build callHome payload.")
            return false
        }

        // Generate call home payload
        val callHomeStringEntity: StringBodyEntity
        try {
            callHomeStringEntity = createStringEntity(callHomeJson, "UTF-8")
            callHomeStringEntity.setContentEncoding("UTF-8")
            callHomeStringEntity.setContentType("application/json")
        } catch (e: UnsupportedEncodingException) {
            AppLog.error(tag, "Can not generate callHome payload")
            return false
        }

        // genarate the HttpPostRequest based on the callHome payload
        val hpr = createHttpPost(URI(callHomeUrl))
        hpr.setEntity(callHomeStringEntity)
        HttpUtil.setCommonPostHeaders(hpr)
        HttpUtil.setPostCustomerId(hpr, storeFront.sessionHost)
        HttpUtil.setPostAcceptHeader(hpr, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

        // Sending call home request
        try {
            // Only the response's arrival matters, so the stream is closed unread; a null stream
            // still counts as success.
            authManager.fetchResponseStream(loginOptions, hpr)?.close()
            return true
        } catch (e: AMException) {
            AppLog.error(tag, "AMException occurred while posting callHome payload.")
            return false
        }
    }

    fun createHttpPost(uri: URI): HttpPostRequest {
        return HttpPostRequest(uri)
    }

    /**
     * An unsupported charset name throws here, and postCallHome turns that into a false result.
     */
    @Throws(UnsupportedEncodingException::class)
    fun createStringEntity(s: String, charset: String): StringBodyEntity {
        return StringBodyEntity(s, charset)
    }
}
