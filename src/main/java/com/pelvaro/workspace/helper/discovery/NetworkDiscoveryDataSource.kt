/*
 * Fetches discovery data over HTTP with OkHttp and wraps each blocking call in an RxJava
 * Observable that emits one value and completes, or emits a ServiceError. getUrl either fetches
 * account records to get a DiscoveryService or builds one from the given URL. It then flatMaps
 * into fetching the discovery document from that service's URL. getUrlHeader reads a single
 * instance-id response header instead. Every request method closes its response in a finally
 * block. Each request runs on the subscribing thread when subscribed, not when the method is
 * called.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.KoinAware
import com.pelvaro.workspace.helper.common.ErrorCode
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ResponseData
import com.pelvaro.workspace.helper.common.ResponseErrorType
import com.pelvaro.workspace.helper.common.ServiceError
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.DiscoveryService
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.core.inject
import java.io.IOException

internal class NetworkDiscoveryDataSource : KoinAware, IDiscoveryDataSource {

    private val logger: ILogger by inject<ILogger>()
    private val logTag = "NetworkDiscoveryDataSource"
    private val httpClientProvider by inject<IHttpClientProvider>()
    /**
     * Header name read by both requestUrlHeader and requestDiscoveryDocument; OkHttp header lookup
     * ignores case.
     */
    private val instanceIdHeader = "X-StoreFront-InstanceId"


    /**
     * Gets header from URL
     *
     * @params url the url passed by user
     * @return Observable producer for the instance header
     */
    fun requestUrlHeader(client: OkHttpClient, url: String): Observable<String> {
        logger.logInfo(logTag, "Getting url header")
        // Observable.create defers the blocking execute() until subscription, so the caller's
        // subscribeOn decides which thread does the network I/O.
        return Observable.create { promise ->
            var response: Response? = null
            try {
                val request = Request.Builder().url(url).build()
                response = client.newCall(request).execute()
                if (response != null) {
                    // A present header yields one emission then completion; an absent header
                    // yields HEADER_NOT_FOUND even when the HTTP status is an error.
                    response.headers[instanceIdHeader]?.also { headerResponse ->
                        promise.onNext(headerResponse)
                        promise.onComplete()
                    } ?: run {
                        promise.onError(ServiceError(errorCode = ErrorCode.HEADER_NOT_FOUND))
                    }
                } else {
                    logger.logWarning(logTag, "Empty response from server.")
                    promise.onError(ServiceError(errorCode = ErrorCode.HEADER_RESPONSE_ERROR))
                }
            } catch (exception: IOException) {
                logger.logWarning(logTag, "IOException while getting url header: ${exception.message}")
                promise.onError(ServiceError(exception = exception, errorCode = ErrorCode.HEADER_RESPONSE_ERROR))
            } finally {
                // response stays null if execute() threw, so close runs only for a response that
                // was actually received.
                response?.close()
            }
        }
    }


    /**
     * Fetches the discovery document
     *
     * @params url the discovery document url
     * @params discoveryService the service to attach to the result, if any
     * @return Observable producer for the discovery doc
     */
    fun requestDiscoveryDocument(client: OkHttpClient, url: String, discoveryService: DiscoveryService?): Observable<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "Getting discovery document")

        return Observable.create { promise ->
            var response: Response? = null
            try {
                val request = Request.Builder().url(url).build()
                logger.logInfo(logTag, "Making request for discovery document")
                response = client.newCall(request).execute()

                // Any non-2xx status, for example 404, goes to the else branch and is reported as
                // SERVER_ERROR rather than parsed.
                if (response != null && response.isSuccessful) {
                    // The body is read once into a String because an OkHttp body can be consumed
                    // only once; the same string feeds the parser and the error data. A null body
                    // is parsed as an empty string.
                    val body = response.body?.string()
                    val responseHeaders = response.headers
                    val discoveryDocument = DiscoveryDocumentParser(body ?: "").parse()
                    val discoveryDocumentResult = DiscoveryDocumentResult()

                    // A 2xx response whose content fails isValid() is reported as
                    // XML_PARSING_ERROR with the raw body kept for diagnosis.
                    if (discoveryDocument.isValid()) {
                        logger.logInfo(logTag, "getting discovery doc success")
                        discoveryDocumentResult.ctxStoreDiscoveryDocument = discoveryDocument
                        // When discoveryService is null the result keeps whatever default
                        // DiscoveryDocumentResult gives it.
                        discoveryService?.let { discoveryDocumentResult.discoveryService = it }
                        // Set to null when the response lacks the instance header; the document
                        // still succeeds.
                        discoveryDocumentResult.storeFrontInstance = responseHeaders[instanceIdHeader]
                        promise.onNext(discoveryDocumentResult)
                        promise.onComplete()
                    }
                    else {
                        logger.logWarning(logTag, "getting discovery doc, doc is invalid")
                        val data = ResponseData(response.code, body, response.message, response.headers.toMultimap(), ResponseErrorType.XML_PARSING_ERROR)
                        promise.onError(ServiceError(responseData = data, errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
                    }
                }
                else {
                    logger.logWarning(logTag, "error while getting discovery doc: ${response?.message}")
                    // Null-safe fallbacks give code 0 if there is no response; a 500 reply gives
                    // ResponseData(500, body, message, headers, SERVER_ERROR).
                    val data = ResponseData(response?.code ?: 0, response?.body?.string(), response?.message, response?.headers?.toMultimap(), ResponseErrorType.SERVER_ERROR)
                    promise.onError(ServiceError(responseData = data, errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
                }
            } catch (exception: IOException) {
                logger.logWarning(logTag, "IOException while getting discovery doc: ${exception.message}")
                promise.onError(ServiceError(exception = exception, errorCode = ErrorCode.DISCOVERY_DOC_NOT_FOUND))
            } finally {
                response?.close()
            }
        }
    }

    /**
     * Gets the account records
     *
     * @params url the user input URL
     * @return Observable producer for a result holding the discovery service
     */
    fun requestAccountRecords(client: OkHttpClient, url: String): Observable<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "getting account records")
        return Observable.create { promise ->
            var response: Response? = null
            val request = Request.Builder()
                    .url(url)
                    .build()
            try {
                response = client.newCall(request).execute()
                logger.logInfo(logTag, "making network request for account records")
                // Emits at most one result and then completes, so the flatMap downstream can
                // complete once the discovery document is fetched.
                if (response != null && response.isSuccessful) {
                    val body = response.body?.string()
                    // The parsed service carries the URL that getUrl later uses to fetch the
                    // discovery document.
                    val discoveryService = DiscoveryServiceParser(body ?: "").parse()
                    if (discoveryService.isValid()) {
                        logger.logInfo(logTag, "getting account records success")
                        val discoveryDocumentResult = DiscoveryDocumentResult()
                        discoveryDocumentResult.discoveryService = discoveryService
                        promise.onNext(discoveryDocumentResult)
                        promise.onComplete()
                    }
                    else {
                        logger.logWarning(logTag, "getting account records, record is invalid: ${response.message}")
                        // Same error shape as an invalid discovery document, but tagged
                        // ACCOUNT_RECORD_NOT_FOUND.
                        val data = ResponseData(response.code, body, response.message, response.headers.toMultimap(), ResponseErrorType.XML_PARSING_ERROR)
                        promise.onError(ServiceError(responseData = data, errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
                    }
                }
                else {
                    logger.logWarning(logTag, "error while getting account records: ${response?.message}")
                    val data = ResponseData(response?.code ?: 0, response?.body?.string(), response?.message, response?.headers?.toMultimap(), ResponseErrorType.SERVER_ERROR)
                    promise.onError(ServiceError(responseData = data, errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
                }
            } catch (exception: IOException) {
                logger.logWarning(logTag, "IOException while getting account records: ${exception.message}")
                // Network failures carry the exception but no response data.
                promise.onError(ServiceError(exception = exception, errorCode = ErrorCode.ACCOUNT_RECORD_NOT_FOUND))
            } finally {
                response?.close()
            }
        }
    }



    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        logger.logWarning(logTag, "Starting Discovery flow")
        val client = httpClientProvider.getHttpClient()

        // Only a true fetchAccount triggers the account-records request; any other value treats
        // url as the discovery service URL. With fetchAccount false and url U, the document is
        // fetched from U.
        return (when (discoveryDocumentParams.fetchAccount) {
            true -> requestAccountRecords(client, discoveryDocumentParams.url)
            else -> Observable.just(DiscoveryDocumentResult(discoveryService = DiscoveryService(url = discoveryDocumentParams.url)))
        }).flatMap {
            // Runs once per emitted result; both upstream sources emit at most one. It reuses the
            // same client and passes the service along so it is attached to the final result.
            requestDiscoveryDocument(client, it.discoveryService.url, it.discoveryService)
        }
    }

    override fun getUrlHeader(url: String): Observable<String> {
        logger.logWarning(logTag, "Starting getting header flow")
        // A client is obtained per call, so each flow uses whatever the provider returns at that
        // time.
        val client = httpClientProvider.getHttpClient()
        return requestUrlHeader(client, url)
    }
}
