/*
 * Downloads the account document for a StoreFront store's origin through an injected store API,
 * then writes one refreshing flag from the result into the store repository as that store's
 * enabled setting. The API and repository are looked up through Koin only when first used. A
 * request is built around a fresh CitrixServerStore, and after the call the stores collected on
 * that same object are read. The service is shared as one lazily created instance through
 * getInstance.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.UrlUtils
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named as qualifier
import app.storeflow.Response
import app.storeflow.UserInputRequest2

class AccountDocumentRefreshService : KoinComponent {

    private val tag: String = "Shield:AccountDocumentRefreshService"
    /**
     * The inject call is itself wrapped in lazy and read through the getter below, so the
     * qualified "accountService" lookup happens only on the first access to storeApi.
     */
    private val storeApiDelegate by lazy { inject<IApiService.StoreApi>(qualifier("accountService")) }
    private val storeApi: IApiService.StoreApi get() = storeApiDelegate.value
    private val storeRepositoryDelegate by lazy { inject<IStoreRepository>() }
    private val storeRepository: IStoreRepository get() = storeRepositoryDelegate.value
    /**
     * This object is passed into every UserInputRequest2. Its executeUseCase does nothing, so it
     * adds no work of its own to the request.
     */
    private val fetchUseCase = AccountDocumentRefreshUseCase()

    // Refresh account document again to reset advancedWorkspaceResiliency value
    fun refreshAccountDocument(storeFront: StoreFrontStore): Boolean {
        AppLog.debug(tag, "Downloading account document and refresh the advanced workspace resiliency.")

        // When originOf yields null there is no request, and the method returns false before any
        // network call. Otherwise the origin string is used both as the request key and as the new
        // store's address, and the storefront title is carried over.
        val userInput = UrlUtils.originOf(storeFront.getAddress()).let { origin ->
            origin?.let {
                UserInputRequest2(
                    fetchUseCase,
                    origin.toString(),
                    CitrixServerStore(origin.toString(), origin, storeFront.title)
                )
            }
        }
        if (userInput == null) {
            AppLog.error(tag, "userInput is null.")
            return false
        }

        val response = storeApi.executeRequest(userInput)
        // The request's store is the CitrixServerStore built above. The cast below relies on that.
        val userInputResp = userInput.store

        if (response.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND) {
            // Only the first StoreFrontStore found in storesByKey counts, because the method
            // returns inside the loop. Its isRefreshing value is applied to the storeFront passed
            // in, not to the store being iterated.
            for ((_, st) in (userInputResp as CitrixServerStore).storesByKey) {
                if (st is StoreFrontStore) {
                    AppLog.debug(tag, "Reset advancedWorkspaceResiliency to store: " + st.isRefreshing)
                    storeRepository.setStoreEnabled(storeFront, st.isRefreshing)
                    return true
                }
            }
        } else {
            AppLog.error(tag, "Could not find the account document")
        }
        // Reached both when the document was not found and when it held no StoreFrontStore entry.
        return false
    }

        /**
         * The holder object is initialised by the JVM on the first getInstance call, so the
         * service is built once, on demand, with no explicit locking.
         */
        companion object {
            @JvmStatic
            fun getInstance(): AccountDocumentRefreshService = InstanceHolder.instance
            private object InstanceHolder {
                val instance = AccountDocumentRefreshService()
            }
        }

        class AccountDocumentRefreshUseCase : UseCase<UserInputRequest2, Response>() {
            override fun executeUseCase() {}
        }
}
