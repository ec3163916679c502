/*
 * Fetches the IDP configuration for the store in the request, writes it onto that store object,
 * and emits one finished response. createObservable asks the injected service for the
 * configuration by store id and optional config URI, turns the result into an Observable, and maps
 * each value through saveIdpConfiguration. That function changes the shared store object and then
 * passes it, with the user input stored for its id, back to the repository.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.storeflow.NgsCookieParams
import app.storeflow.UseCaseResponse
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IdpConfigurationService
import com.pelvaro.client.Receiver.usecases.ObservableUseCase
import io.reactivex.Observable
import org.koin.core.KoinComponent
import org.koin.core.inject

class IdpConfigurationDownloader : ObservableUseCase<NgsCookieParams, UseCaseResponse>, KoinComponent {

    private val logger: Logger by inject()
    private val storeRepository: IStoreRepository by inject()
    private val idpConfigurationService: IdpConfigurationService by inject()
    private val tag = "IdpConfigurationDownloader"

    override fun createObservable(request: NgsCookieParams): Observable<UseCaseResponse> {
        val store = request.store
        // The URI is passed as a string, or as null when the store has none. If the fetch fails,
        // flatMap never runs and the error reaches subscribers.
        return idpConfigurationService.fetchIdpConfiguration(store.storeId, store.idpClientConfigUri?.toString())
                .toObservable()
                .flatMap { idpConfiguration -> saveIdpConfiguration(store, this, idpConfiguration) }
    }

    companion object {
        /**
         * It lives in the companion, so it takes the downloader explicitly to reach its injected
         * logger, repository and tag.
         */
        private fun saveIdpConfiguration(store: StoreFrontStore, downloader: IdpConfigurationDownloader, idpConfiguration: IdpConfigurationWebViewType): Observable<UseCaseResponse> {
            store.webViewType = idpConfiguration
            downloader.logger.error(downloader.tag, "IdpConfigurationDownloader is finishing. Saving the new configuration in dB")
            val storeWrapper = downloader.storeRepository.getStoreInput(store.storeId)
            // If the repository holds no input for this store id, the repository call is skipped.
            // The finished response is still emitted, carrying the updated store.
            storeWrapper?.let {
                downloader.storeRepository.getStoreIndex(it.userInput, store)
            }
            return Observable.just<UseCaseResponse>(UseCaseResponse(ResponseType.IDP_CONFIGURATION_DOWNLOAD_FINISHED, null, store))
        }
    }
}
