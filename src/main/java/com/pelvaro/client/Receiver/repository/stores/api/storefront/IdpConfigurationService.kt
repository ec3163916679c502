/*
 * Fetches a store's identity-provider configuration over HTTP and reduces it to the Android web
 * view type. fetchIdpConfiguration wraps the work in a Single: it builds a JSON GET for the given
 * url, reads the response through AuthManService.fetchSessionStream into a string, and passes that
 * string to getIdpAndroidIdpConfiguration for parsing. Every handled failure, including a null
 * url, reaches the subscriber as NoDataError.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.cookie.HttpGetRequest
import io.reactivex.Single
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType
import com.pelvaro.client.Receiver.util.HttpUtil
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter

class IdpConfigurationService: KoinComponent {

    private val TAG = "IdpConfigurationService"
    private val authManager by inject<AuthManService>()
    private val logger by inject<Logger>()

    /**
     * Together with webViewTypeKey, this names the path read from the configuration JSON: the
     * object under "android" and its "webviewType" string.
     */
    private val platform = "android"
    private val webViewTypeKey = "webviewType"

    /**
     * Reads root["android"]["webviewType"] and maps it through
     * IdpConfigurationWebViewType.fromValue, so {"android":{"webviewType":"x"}} yields
     * fromValue("x"). A missing key or a non-object "android" value throws JSONException, which
     * fetchIdpConfiguration catches.
     */
    @Throws(JSONException::class)
    fun getIdpAndroidIdpConfiguration(idpConfigurationJson: String): IdpConfigurationWebViewType {
        val root = JSONObject(idpConfigurationJson)
        val androidConfig = root.getJSONObject(platform)
        val webViewType: String = androidConfig.getString(webViewTypeKey)
        return IdpConfigurationWebViewType.fromValue(webViewType)
    }

    fun fetchIdpConfiguration(storeId: String,
                              url:String?): Single<IdpConfigurationWebViewType> {
        // The body runs on each subscription, so every subscriber triggers its own request.
        return Single.create { emitter ->
            val params: AMParams.AMLoginOptions = AMParams.AMLoginOptions()
            params.setStoreId(storeId)
            params.setAuthenticated(false)
            logger.debug(TAG, "Fetching IDP client configuration")
            // A null url fails with NoDataError before any request is built, and return@create
            // stops the rest of the body from running.
            if (url == null) {
                logger.error(TAG, "IDP client configuration url is null.")
                emitter.onError(NoDataError())
                return@create
            }
            val httpGet = HttpGetRequest(
                url
            )
            HttpUtil.setCommonGetHeaders(httpGet)
            HttpUtil.setAcceptHeader(
                httpGet,
                HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE
            )
            // Declared outside try so that finally can close it; it stays null if
            // fetchSessionStream throws before returning.
            var stringContent: InputStream? = null
            val writerObj = StringWriter()
            try {
                stringContent =
                    authManager.fetchSessionStream(params, httpGet)
                // The whole response is decoded as UTF-8 into the writer before any parsing
                // starts.
                IOUtils.copy(stringContent, writerObj, "UTF-8")
                val idpConfigurationJson = writerObj.toString()
                val resultJsonObject = getIdpAndroidIdpConfiguration(idpConfigurationJson)
                logger.debug(TAG, "IDP client configuration successfully fetched ${resultJsonObject.value}")
                emitter.onSuccess(resultJsonObject)
            } catch (ex: AMException) {
                logger.error(
                    TAG,
                    "AMException occurred while fetching IDP configuration"
                )
                emitter.onError(NoDataError())
            } catch (e: IOException) {
                logger.error(
                    TAG,
                    "IOException occurred while fetching IDP configuration"
                )
                emitter.onError(NoDataError())
            } catch (e: JSONException) {
                logger.error(
                    TAG,
                    "JSONException occurred while fetching IDP configuration"
                )
                emitter.onError(NoDataError())
            } finally {
                stringContent?.close()
                writerObj.close()
            }
        }
    }

}
