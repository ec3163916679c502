/*
 * Requests NGS session details for the request's store and turns the returned cookie into a
 * success or failure response. createObservable calls the session service, and
 * handleNgsCookieResult decides for each emitted value. A non-empty cookie is stored as the
 * store's session token through saveNGSCookie and yields a success response. A null or empty
 * cookie yields a failure response with an error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.storeflow.NgsCookieParams
import app.storeflow.UseCaseResponse
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.usecases.ObservableUseCase
import io.reactivex.Observable
import org.koin.core.KoinComponent
import org.koin.core.inject

class NGSDetailsUseCase : ObservableUseCase<NgsCookieParams, UseCaseResponse>, KoinComponent {
    private val tag = "NGSDetailsUseCase"

    private val storeRepository: IStoreRepository by inject()
    private val logger: Logger by inject()
    private val ngsSessionService: NGSSessionService by inject()

    override fun createObservable(request: NgsCookieParams): Observable<UseCaseResponse> {
        val store = request.store
        return ngsSessionService.fetchNgsDetails(store).flatMap {
            handleNgsCookieResult(this, store, it)
        }
    }

    /**
     * Sets the token before looking up the repository input, so the in-memory store carries the
     * cookie even when no input exists and the repository call is skipped.
     */
    private fun saveNGSCookie(store: StoreFrontStore, cookie: String) {
        store.sessionToken = cookie

        val storeWrapper = storeRepository.getStoreInput(store.storeId)
        if (storeWrapper != null) {
            logger.info(tag, "NGS details saved successfully saved")
            storeRepository.getStoreIndex(storeWrapper.userInput, store)
        } else {
            logger.error(tag, "StoreWrapper is null, couldn't save NGS details")
        }
    }

    companion object {
        private fun handleNgsCookieResult(useCase: NGSDetailsUseCase, store: StoreFrontStore, cookie: String?): Observable<UseCaseResponse> {
            // An empty string counts the same as null. The check also smart-casts the cookie to a
            // non-null String for saveNGSCookie.
            return if (!cookie.isNullOrEmpty()) {
                    useCase.saveNGSCookie(store, cookie)
                    Observable.just<UseCaseResponse>(UseCaseResponse(ResponseType.NGS_AAAC_COOKIE_SUCCESS, null, store))
                } else {
                    // Failure is emitted as a normal response, not a stream error, so subscribers
                    // must check the response type.
                    Observable.just<UseCaseResponse>(UseCaseResponse(ResponseType.NGS_AAAC_COOKIE_FAILED, ErrorType.ERROR_WEB_SAAS_POLICY_DOWNLOAD_FAILED, store))
                }

        }
    }
}
