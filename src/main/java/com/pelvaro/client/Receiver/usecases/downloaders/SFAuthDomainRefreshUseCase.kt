/*
 * Refreshes a StoreFront store's authentication domain. A copy of the store is sent through
 * discovery, and the account and endpoint documents are fetched in parallel on the IO scheduler
 * only when the discovered endpoint URI is new, missing on the stored record, or the refresh is
 * forced. The zipped results are then applied to the original store: fields are copied from the
 * copy and from the account's first store, the customer id is saved, and the repository is
 * updated. On a plain, non-forced change, push registration data is also removed and AuthSDK is
 * told the old auth domain. Every path ends in one UseCaseResponse: success changed, success not
 * changed, or failed with an ErrorType.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.storeflow.NgsCookieParams
import app.storeflow.UseCaseResponse
import app.storeflow.UserInputRequest2
import app.storeflow.Response
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.fcm.PushRegistrationDataSource
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.usecases.ObservableUseCase
import com.pelvaro.client.Receiver.util.SecurePrefs
import com.pelvaro.client.Receiver.util.UrlUtils
import com.pelvaro.sdk.auth.api.AuthSDK
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import io.reactivex.Observable
import io.reactivex.Scheduler

/**
 * Dependencies come from Koin, and a new Observable chain is built on each createObservable call,
 * so the only per-instance state is the injected services and the shared NoOpUseCase.
 */
class SFAuthDomainRefreshUseCase
: ObservableUseCase<SFAuthDomainRefreshUseCase.AuthDomainRefreshRequest, UseCaseResponse>, KoinComponent {

    // Setting forceRefresh skips the unchanged-endpoint shortcut and always makes the refresh
    // count as an upgrade, so push registration and auth tokens are kept.
    class AuthDomainRefreshRequest(store: StoreFrontStore, val forceRefresh : Boolean): NgsCookieParams(store)

    private val tag = "SFAuthDomainRefreshUseCase"
    // The account and endpoint downloads subscribe on this scheduler, but the discovery download
    // does not.
    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val logger: Logger by inject()
    private val settings: SecurePrefs by inject()
    // Passed as the use case on every internal UserInputRequest2.
    private val storeSource = NoOpUseCase()

    override fun createObservable(request: AuthDomainRefreshRequest): Observable<UseCaseResponse> {
        val cloudStore = request.store
        val forceRefresh = request.forceRefresh
        // Only address, url, storeId and webViewType are taken from the caller's store. Requests
        // run against this copy, and the caller's store is written only in handleResponse, after
        // both later documents are found.
        val clonedStore = StoreFrontStore(cloudStore.address, cloudStore.url, cloudStore.storeId)
        clonedStore.webViewType = cloudStore.webViewType

        // The same request object, holding the copy, is used for discovery and endpoint downloads,
        // and it is re-addressed for the account download.
        val internalRequest = UserInputRequest2(storeSource, cloudStore.address, clonedStore)

        return downloadDiscoveryDocument(internalRequest)
                .flatMap { response: Response ->
                    if(response.responseType == ResponseType.DISCOVERY_DOCUMENT_FOUND) {
                        verifyDiscoveryDocument(internalRequest, cloudStore, forceRefresh)
                    } else {
                        // Any discovery result other than DISCOVERY_DOCUMENT_FOUND ends the chain
                        // with one failed response, and no other document is fetched.
                        Observable.just(getErrorResponse(ErrorType.ERROR_AUTHDOMAIN_REFRESH_DISCOVERY_FAILED))
                    }
                }
    }

    private fun verifyDiscoveryDocument(request: UserInputRequest2, originalStore: StoreFrontStore, forceRefresh: Boolean): Observable<UseCaseResponse> {
        val clonedStore = request.store as StoreFrontStore
        // The checks run in this order. A null endpointUri on the copy fails. Otherwise, without
        // forceRefresh, equal string forms of the two URIs return success-not-changed and make no
        // further requests. Every other case downloads the remaining documents.
        return if(clonedStore.endpointUri == null) {
            logger.error(tag, "!@AuthEndpoint is null in DiscoveryDocument response")
            Observable.just(getErrorResponse(ErrorType.ERROR_AUTHDOMAIN_REFRESH_DISCOVERY_FAILED))
        } else if(!forceRefresh && originalStore.endpointUri != null &&
                originalStore.endpointUri.toString() == clonedStore.endpointUri.toString()) {
            logger.info(tag, "!@Discovery document not changed")
            Observable.just(getSuccessResponse(request.store as StoreFrontStore, false))
        } else {
            // isUpgrade is true when the stored endpoint was null or forceRefresh is set. It is
            // false only for a non-forced change of endpoint, and only then does handleResponse
            // remove push registration and notify AuthSDK. zipWith pairs the single item from each
            // download, so handleResponse runs once.
            val isUpgrade : Boolean
            if (originalStore.endpointUri == null) {
                logger.info(tag, "!@AuthEndpoint is currently null. Triggering the refresh flow!!")
                isUpgrade = true
            } else if (! forceRefresh){
                logger.info(tag, "!@Discovery document changed")
                isUpgrade = false
            }else{
                logger.info(tag, "forceRefresh is TRUE, Triggering the refresh flow!!")
                isUpgrade = true
            }
            // Account and endpoint documents are fetched in parallel and combined
            downloadAccountDocument(request).subscribeOn(ioScheduler)
                    .zipWith(downloadEndpointPoint(request).subscribeOn(ioScheduler),
                            { pair, endPointDocumentResponse ->
                                handleResponse(pair.first, pair.second, endPointDocumentResponse, clonedStore, originalStore, isUpgrade)
                            })
        }
    }

    // Runs the discoveryService request synchronously inside create, on whichever thread
    // subscribes. It emits the Response unchanged and then completes. The service is resolved from
    // Koin when first read inside the lambda.
    fun downloadDiscoveryDocument(request: UserInputRequest2): Observable<Response> =
            Observable.create { emitter ->
                logger.debug(tag, "!@Downloading discovery document")
                val discoveryService: IApiService.StoreApi by inject(named("discoveryService"))
                val response = discoveryService.executeRequest(request)
                logger.debug(tag, "!@Download of discovery document completed, Response : ${response.responseType}")
                emitter.onNext(response)
                emitter.onComplete()
            }

    // Emits one pair: the account Response with the first store in storesByKey when that store is
    // a StoreFrontStore, otherwise with a null store. handleResponse treats the null store as an
    // account failure.
    fun downloadAccountDocument(request: UserInputRequest2): Observable<Pair<Response, StoreFrontStore?>> =
            Observable.create{ emitter ->
                logger.debug(tag, "!@Downloading account document")
                val citrixStoreFront = request.store
                val accountService: IApiService.StoreApi by inject(named("accountService"))

                // The account request is addressed to a CitrixServerStore built from the user input
                // form of the store address; the endpoint request uses the store itself.
                val userInput = UrlUtils.originOf(citrixStoreFront!!.address)
                // A null address or origin makes the !! throw inside create, which RxJava delivers
                // as onError instead of as a response.
                val requestForAccountService = UserInputRequest2(request.usecase, request.userInput,
                        CitrixServerStore(userInput.toString(), userInput!!, citrixStoreFront.storeId), request.isRemembered)
                val response = accountService.executeRequest(requestForAccountService)
                logger.debug(tag, "!@Download of account document completed, Response : ${response.responseType}")
                // storesByKey is read from this same CitrixServerStore object after executeRequest
                // returns.
                val requestStore = requestForAccountService.store

                if(response.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND && requestStore is CitrixServerStore){
                    if(requestStore.storesByKey.isEmpty()){
                        logger.error(tag, "!@No store found in the Account document response")
                        emitter.onNext(Pair(response, null))
                    }
                    for(entry in requestStore.storesByKey.entries){
                        val store = entry.value
                        if(store is StoreFrontStore){
                            logger.debug(tag, "!@Store found from the Accont document response")
                            // Emits at most one pair, because the loop breaks after its first
                            // entry. An empty mapping emits a null store before the loop.
                            emitter.onNext(Pair(response, store))
                        }else {
                            logger.error(tag, "!@expected store type in accounts is StoreFront but is ${store.javaClass}")
                            emitter.onNext(Pair(response, null))
                        }

                        break
                    }
                } else {
                    // Any other responseType, or a store that is not a CitrixServerStore, still
                    // emits a pair so the zip can complete. The null store routes handleResponse
                    // to the account error.
                    emitter.onNext(Pair(response, null))
                    logger.error(tag, "!@Error getting account records, result: ${response.responseType}")
                }
                emitter.onComplete()
            }

    // Sends the unchanged request, whose store is the copy, to endpointService, using the same
    // synchronous emit-once shape as the discovery download.
    fun downloadEndpointPoint(request: UserInputRequest2): Observable<Response> =
            Observable.create { emitter ->
                logger.debug(tag, "!@Downloading Endpoint document")
                val endPointService: IApiService.StoreApi by inject(named("endpointService"))

                val response = endPointService.executeRequest(request)
                logger.debug(tag, "!@Download of Endpoint document completed, Response : ${response.responseType}")
                emitter.onNext(response)
                emitter.onComplete()
            }

    // tempStore is the copy and originalStore is the caller's store. originalStore changes only
    // when both documents are found and storeDoc is present. The result is then always
    // success-changed with the copy attached, whatever isUpgrade is.
    fun handleResponse(accountDocumentResponse: Response, storeDoc: StoreFrontStore?, endPointDocumentResponse: Response, tempStore: StoreFrontStore,
                originalStore: StoreFrontStore, isUpgrade : Boolean) : UseCaseResponse {
        if(accountDocumentResponse.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND &&
                endPointDocumentResponse.responseType == ResponseType.ENDPOINT_DOCUMENT_FOUND && storeDoc != null) {
            logger.info(tag,"!@Both Account document and Endpoint document found")
            // Read at the start of the branch, before clearDocument runs, and used afterwards for
            // the AuthSDK notification.
            val authDomain = originalStore.location

            // Documents, IdP config and web view type come from the copy, while the connection
            // fields below come from the account's store.
            originalStore.discoveryDocument = tempStore.discoveryDocument
            originalStore.storeDocument = tempStore.storeDocument
            originalStore.idpConfig = tempStore.idpConfig
            originalStore.webViewType = tempStore.webViewType
            originalStore.displayAddress = storeDoc?.displayAddress
            originalStore.useSecureConnection = storeDoc?.useSecureConnection
            originalStore.serviceSuffix = storeDoc?.serviceSuffix
            originalStore.sessionHost = storeDoc?.sessionHost
            originalStore.appVersion = storeDoc?.appVersion
            // storeDoc is non-null here; the branch condition above requires it.
            originalStore.isRefreshing = storeDoc?.isRefreshing!!

            //Updating the customerID
            settings.putString("customerId", storeDoc?.sessionHost)

            logger.debug(tag,"Updating the database with updated values")

            //Write these values to db
            val storeRepository: IStoreRepository by inject()
            // The status update is skipped when the repository holds no input for this storeId.
            val inputStore = storeRepository.getStoreInput(originalStore.storeId)
            if (inputStore != null) {
                storeRepository.getStoreStatusCode(inputStore.userInput, originalStore)
            }

            if (isUpgrade) {
                logger.debug(tag, "isUpgrade is TRUE, Not removing the AML data and PushRegistrationParams")
            } else {
                logger.debug(tag, "isUpgrade is FALSE, Removing AML data and PushRegistrationParams")
                // Resolved only on this non-upgrade path.
                val deviceRegistration: PushRegistrationDataSource by inject(named("deviceRegistrationSharedPrefDataSource"))
                deviceRegistration.removePushRegistrationParams(false)
                originalStore.clearDocument()
                // A null location skips the AuthSDK notification, but the push registration and
                // document cleanup above have already run.
                if(authDomain != null) {
                    logger.warn(tag, "Removing AML tokens")
                    notifyAuthDomainChanged(authDomain)
                } else {
                    logger.error(tag, "Couldn't remove AML data as authDomain is null")
                }
            }

            // Returns the copy, not originalStore.
            return getSuccessResponse(tempStore, true)
        } else if(accountDocumentResponse.responseType != ResponseType.ACCOUNTS_DOCUMENT_FOUND || storeDoc == null){
            logger.error(tag, "!@Account document not found")
            return getErrorResponse(ErrorType.ERROR_AUTHDOMAIN_REFRESH_ACCOUNT_DOCUMENT_FAILED)
        } else {
            logger.error(tag, "!@Endpoints not found")
            return getErrorResponse(ErrorType.ERROR_AUTHDOMAIN_REFRESH_ENDPOINT_FAILED)
        }
    }

    fun notifyAuthDomainChanged(authDomain: String) {
        // Forwards the previous auth domain to AuthSDK, and is called only from the non-upgrade
        // path in handleResponse.
        AuthSDK.onAuthDomainChanged(authDomain)
    }

    // handleResponse passes true and the unchanged-endpoint shortcut passes false. For example,
    // equal endpoint strings without forceRefresh give AUTH_DOMAIN_REFRESH_SUCCESS_NOT_CHANGED.
    private fun getSuccessResponse(store: StoreFrontStore, isUpgraded:Boolean) : UseCaseResponse {
        if(isUpgraded)
            return UseCaseResponse(ResponseType.AUTH_DOMAIN_REFRESH_SUCCESS_CHANGED, null, store)
        else
            return UseCaseResponse(ResponseType.AUTH_DOMAIN_REFRESH_SUCCESS_NOT_CHANGED, null, store)
    }

    // All failures share AUTH_DOMAIN_REFRESH_FAILED. Only errorType tells discovery, account and
    // endpoint failures apart, and no store is attached.
    private fun getErrorResponse(errorType : ErrorType) : UseCaseResponse
            = UseCaseResponse(ResponseType.AUTH_DOMAIN_REFRESH_FAILED, errorType)

}
