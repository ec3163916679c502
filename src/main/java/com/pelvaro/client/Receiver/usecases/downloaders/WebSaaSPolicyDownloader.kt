/*
 * Fetches the web SaaS policy for the requested store and turns it into a use-case response.
 * createObservable asks WebSaaSPolicyService for the store's document, then flatMaps each emitted
 * document into processPolicyDocument. That method saves an enabled document under the store's id
 * and emits a success response; otherwise it logs and emits a failure response. The three
 * collaborators are Koin-injected lazily, so they are resolved on first use rather than at
 * construction.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.storeflow.NgsCookieParams
import app.storeflow.UseCaseResponse

import io.reactivex.Observable

import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.WebSaaSPolicyService
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.usecases.ObservableUseCase

import org.koin.core.KoinComponent
import org.koin.core.inject

class WebSaaSPolicyDownloader : ObservableUseCase<NgsCookieParams, UseCaseResponse>, KoinComponent {
    val tag = "WebSaaSPolicyDownloader"
    private val storageRepository: WebSaaSPolicyStore by inject()
    private val logger: Logger by inject()
    private val webSaaSPolicyService: WebSaaSPolicyService by inject()

    override fun createObservable(request: NgsCookieParams): Observable<UseCaseResponse> {
        val store = request.store

        return webSaaSPolicyService.getWebSaaSPolicy(store)
            .flatMap{document -> processPolicyDocument (store, document)}
    }

    private fun processPolicyDocument (store : StoreFrontStore, document: WebSaaSPolicyDocument?) : Observable<UseCaseResponse>
    {
        // A null document and a present but not enabled one both take the same failure path.
        return  if (document != null && document.isEnabled())
        {
            val storeId = store.storeId
            // The save call is made before the success response is emitted.
            storageRepository.savePolicy(storeId, document)
            Observable.just(UseCaseResponse(
                ResponseType.WEB_SAAS_POLICY_DOWNLOAD_SUCCESS, null,
                store
            ))
        } else {
            logger.error(tag, "WebSaaSPolicyDocument is either null or not valid")

            Observable.just(UseCaseResponse(
            ResponseType.WEB_SAAS_POLICY_DOWNLOAD_FAILED,
                ErrorType.ERROR_WEB_SAAS_POLICY_DOWNLOAD_FAILED,
                store
            ))
        }
    }
}
