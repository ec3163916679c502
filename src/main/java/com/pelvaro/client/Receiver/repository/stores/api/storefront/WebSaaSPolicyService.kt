/*
 * Fetches a store's policy document over HTTP and hands it to subscribers through an RxJava
 * Observable. getWebSaaSPolicy wraps fetchPolicyDocument in Observable.create, so each
 * subscription runs one fetch. A per-store feature flag picks the body format. A plain JSON body
 * goes to WebSaaSParser. A signed JWT body has its payload parsed by WebSaaSConfigParser and
 * checked through webSaasHelper.verifyPolicyToken before the document is emitted. Failures caught
 * along the way are logged and reported to the subscriber as NoDataError.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import app.cookie.HttpGetRequest
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.parsers.WebSaaSConfigParser
import com.pelvaro.client.Receiver.repository.parsers.WebSaaSParser
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.observers.DisposableObserver
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import app.featureflag.FeatureFlags
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.net.URI

/**
 * Dependencies come from Koin's inject delegates, so each one is resolved on first use rather than
 * at construction.
 */
class WebSaaSPolicyService : KoinComponent {

    private val authManager: AuthManService by inject()
    private val logger: Logger by inject()
    private val securityUtils: SecurityUtils by inject()
    private val TAG = "WebSaaSPolicyService"
    /**
     * Header field of the signed policy whose value is passed to token verification as
     * headerFinal.
     */
    private val KID_KEY = "kid"
    val featureFlagManager: FeatureFlags by inject()
    val webSaasHelper: WebSaasPolicyHelper by inject()

    /**
     * Emits the already parsed document only when verifyPolicyToken reports true; false or an
     * error becomes NoDataError. onValidated disposes the observer after the first verdict, and
     * the check below disposes it if it is still active when subscribeWith returns, so a verdict
     * arriving after that point is not forwarded.
     */
    private fun fetchCertificate(
        headerFinal: String, storeFront: StoreFrontStore, emitter:
        ObservableEmitter<WebSaaSPolicyDocument>, webSaaSPolicyDocument: WebSaaSPolicyDocument, jwtToken: String
    ) {

        val validatePolicy = webSaasHelper.verifyPolicyToken(headerFinal, storeFront, jwtToken)
            .subscribeWith(object : DisposableObserver<Boolean>() {
                override fun onNext(validity: Boolean) {
                    onValidated(validity)
                }

                override fun onError(e: Throwable) {
                    logger.info(TAG, "validatePolicy error occured")
                    emitter.onError(NoDataError())
                }

                override fun onComplete() {
                    logger.info(TAG, "validatePolicy completed")
                }

                private fun onValidated(validity: Boolean) {
                    if (validity) {
                        emitter.onNext(webSaaSPolicyDocument)
                    } else {
                        emitter.onError(NoDataError())
                    }
                    dispose()
                }
            })

        if (!validatePolicy.isDisposed) {
            validatePolicy.dispose()
        }
    }

    private fun fetchPolicyDocument(
        storeFront: StoreFrontStore,
        emitter: ObservableEmitter<WebSaaSPolicyDocument>,
    ) {
        // The request is marked unauthenticated and scoped to the store's id for the fetch below.
        val requestParams = AMParams.AMLoginOptions()
        requestParams.storeId = storeFront.storeId
        requestParams.isAuthenticated = false
        // The flag is read once, and that same value selects the URI, the headers, the fetch mode
        // and the parser, so all four agree on the format.
        val policyDocSigningEnabled =
            this.featureFlagManager.isFeatureEnabled(R.string.RFANDROID_9886_policy_doc_signing, storeFront.storeId)
        val uri: URI? = webSaasHelper.getPolicyUri(storeFront, policyDocSigningEnabled)

        // A missing URI is checked before an empty session token; either case emits NoDataError
        // without making a request.
        if (uri == null) {
            logger.error(TAG, "Web SaaS policy url is null.")
            emitter.onError(NoDataError())
        } else if (storeFront.sessionToken.isNullOrEmpty()) {
            logger.error(TAG, "NGS details is null or empty")
            emitter.onError(NoDataError())
        } else {
            val httpGet = HttpGetRequest(uri)
            webSaasHelper.setPolicyHeaders(httpGet, policyDocSigningEnabled, storeFront)
            var inputStream: InputStream? = null
            var writer: StringWriter? = null
            var webSaaSPolicy: String? = null

            try {
                writer = StringWriter()
                inputStream = authManager.fetchStreamWithFlag(requestParams, httpGet, policyDocSigningEnabled)
                // The whole body is read into the writer as UTF-8 before any parsing starts.
                IOUtils.copy(inputStream, writer, "UTF-8")
                webSaaSPolicy = writer.toString()
                if (!policyDocSigningEnabled) {
                    parseJsonPolicy(webSaaSPolicy, emitter)
                } else {
                    parseJwtPolicy(writer, storeFront, emitter)
                }
            } catch (e: AMException) {
                logger.error(TAG, "AMException occurred while fetching Web SaaS policy")
                emitter.onError(NoDataError())

            } catch (e: IOException) {
                logger.error(TAG, "IOException occurred while fetching Web SaaS policy")
                emitter.onError(NoDataError())

            } catch(e: JSONException) {
                logger.error(TAG, "JSONException occurred while fetching Web SaaS policy")
                emitter.onError(NoDataError())

            }catch (e: Exception) {
                logger.error(TAG, "Exception occurred e: " + e.stackTraceToString())
                emitter.onError(NoDataError())
            } finally {
                // Both resources are closed whether or not the fetch or parse succeeded.
                inputStream?.close()
                writer?.close()
            }
        }
        // This runs on every path; RxJava's create emitter ignores it once onError has already
        // been delivered.
        emitter.onComplete()
    }

    /**
     * Unsigned path: the body is parsed directly and emitted with no expiry or signature check.
     */
    private fun parseJsonPolicy(
        webSaaSPolicy: String,
        emitter: ObservableEmitter<WebSaaSPolicyDocument>
    ) {
        val policyParser = WebSaaSParser(webSaaSPolicy)
        val webSaaSPolicyDocument = policyParser.parse()
        logger.info(TAG, "Web and SaaS policy fetched successfully")
        emitter.onNext(webSaaSPolicyDocument)
    }

    //The signed policy is a JWT: its header and payload are Base64 segments separated by dots
    private fun parseJwtPolicy(
        writer: StringWriter,
        storeFront: StoreFrontStore,
        emitter: ObservableEmitter<WebSaaSPolicyDocument>
    ) {
        // For a token "aaa.bbb.ccc", split gives ["aaa","bbb","ccc"]. Index 0 is decoded as the
        // header and index 1 as the payload. The signature segment is not decoded here, but the
        // whole token goes on to verification.
        val jwtToken = writer.toString()
        val segmentPolicyDoc = jwtToken.split(".")
        val header = segmentPolicyDoc[0]
        val jsonStrHeader = securityUtils.decodeBase64String(header)
        val jsonStrMsg = securityUtils.decodeBase64String(segmentPolicyDoc[1])
        val policyParser = WebSaaSConfigParser(jsonStrMsg)
        val webSaaSPolicyDocument = policyParser.parse()
        logger.info(TAG, "Web and SaaS policy Parsed successfully")
        //If the certificate is invalid, emitter will send a onError event
        if (!webSaasHelper.isExpired(webSaaSPolicyDocument.expiryTime)) {
            webSaasHelper.setStoreValue(storeFront.storeId, webSaaSPolicyDocument.expiryTime)
            logger.info(TAG, "Web and SaaS policy expired")
            // getString throws JSONException if the header lacks the key; because this call chain
            // is synchronous, fetchPolicyDocument's JSONException catch handles it.
            val headerFinal = JSONObject(jsonStrHeader).getString(KID_KEY)
            fetchCertificate(headerFinal, storeFront, emitter, webSaaSPolicyDocument, jwtToken)
        } else {
            logger.info(TAG, "Web and SaaS policy is expired")
            emitter.onError(NoDataError())
        }
    }

    /**
     * The Observable is cold, so every subscriber triggers a new network fetch on the thread that
     * subscribes unless the caller adds a scheduler.
     */
    fun getWebSaaSPolicy(storeFront: StoreFrontStore): Observable<WebSaaSPolicyDocument> {
        return Observable.create { emitter ->
            fetchPolicyDocument(
                storeFront, emitter
            )
        }

    }
}
