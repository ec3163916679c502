/*
 * Turns a store's address into its first StoreFront store, read from the roaming accounts
 * document. fetchAccountStore rewrites the store URL with toAccountsUri and wraps it in a
 * CitrixServerStore. It runs a store task through the accounts API and then reads the store the
 * task holds afterwards.
 */
package com.pelvaro.client.Receiver.fcm.common

import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.UrlUtils
import app.storeflow.Response
import app.storeflow.UserInputRequest
import org.apache.http.client.utils.URIBuilder
import java.net.URI
import java.net.URL

class AccountRecordsHelper {
    companion object {
        /**
         * Has no work of its own and never reports cancellation; it fills the use-case argument of
         * createStoreTask.
         */
        private class AccountsUseCase: UseCase<UserInputRequest, Response>() {
            override fun executeUseCase() = Unit
            override fun isCancelled(): Boolean = false
        }

        /**
         * Throws when the response is not ACCOUNTS_DOCUMENT_FOUND, when the task's store is not a
         * CitrixServerStore, or when the first entry is not a StoreFront store. It returns null
         * only when the accounts document lists no stores.
         */
        @Throws(Exception::class)
        fun fetchAccountStore(storeWrapper: IStoreRepository.StoreInput): StoreFrontStore? {
            val api = DependencyFactory.createAccountsApi()
            val task = DependencyFactory.createStoreTask(AccountsUseCase(), storeWrapper.userInput, CitrixServerStore(storeWrapper.store.address, URL(toAccountsUri(storeWrapper.store.url).toString()), storeWrapper.store.title))
            val response = api.executeRequest(task)
            // The task's store is read after executeRequest, so it reflects whatever the request
            // filled in.
            val store = task.store
            if (response.responseType != ResponseType.ACCOUNTS_DOCUMENT_FOUND || store !is CitrixServerStore) {
                throw Exception("error getting account records, result: ${response.responseType}")
            }

            // only the first account entry is used; no entries means no store
            val iterator = store.storesByKey.iterator()
            if (!iterator.hasNext())
                return null
            val storeFront = iterator.next().value
            if (storeFront !is StoreFrontStore)
                throw Exception("expected store type in accounts is StoreFront but is ${storeFront.javaClass}")

            return storeFront
        }

        private fun toAccountsUri(url: URL): URI {
            // A URL already ending in the accounts path is used unchanged.
            if (UrlUtils.pathEndsWith(url, "Roaming/Accounts")) {
                return URI(url.toExternalForm())
            } else {
                val builder = URIBuilder()
                builder.setScheme(url.protocol)
                builder.setHost(url.host)
                // URL.port is -1 when the URL names no port, and URIBuilder leaves the port out
                // for a negative value.
                builder.setPort(url.port)
                builder.setPath("/Citrix/Roaming/Accounts")
                builder.setQuery(url.query)
                return builder.build()
            }
        }
    }
}
