/*
 * Keeps web/SaaS policy documents for each store, but only for stores that are StoreFront stores.
 * Saving copies the document's secure browse address into the store's URLs, calls
 * getStoreStatusCode with the store's user input, then inserts the document. Reading takes that
 * cached address back out and uses it, with the store id, to fetch the document. So getPolicy
 * finds nothing for a store until its address has been cached, for example by savePolicy. One
 * shared instance is handed out through the companion object.
 */
package com.pelvaro.client.Receiver.repository.storage

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument

/**
 * The private constructor means the only way to get an instance is the companion's instance
 * property.
 */
class WebSaaSPolicyRepository private constructor() : WebSaaSPolicyStore {
    private val tag = "WebSaaSPolicyRepository"

    private val storeRepository: IStoreRepository = StoreRepositoryImpl.getInstance()
    private val database: StoreDatabaseHelper = StoreDatabaseHelper.getInstance()
    private val logger: Logger = AppLogger

    /**
     * Returns null on every failed step: an unknown store id, a store that is not StoreFront, a
     * missing or empty cached address, or no matching database row. Each case except the last logs
     * a warning.
     */
    override fun getPolicy(storeId: String): WebSaaSPolicyDocument? {
        var document: WebSaaSPolicyDocument? = null
        val storeWrapper = storeRepository.getStoreInput(storeId)
        if (storeWrapper != null) {
            val store = storeWrapper.store
            // The type check and the is-check are both required, because getCachedUrl is only
            // reachable after the smart cast to StoreFrontStore.
            if (store.storeType == Store.StoreType.CITRIX_STOREFRONT && store is StoreFrontStore) {
                val netscalerAddress = store.getCachedUrl("SecureBrowseAddress")
                // An empty string is treated the same as a missing address.
                if (netscalerAddress != null && netscalerAddress.isNotEmpty()) {
                    document = database.getDocument(storeId, netscalerAddress)
                } else {
                    logger.warn(tag, "Netscaler address is empty in database")
                }
            } else {
                logger.warn(tag, "getWebSaaSPolicy failed, storeWrapper is not of type CITRIX_STOREFRONT")
            }
        } else {
            logger.warn(tag, "getWebSaaSPolicy failed, storeWrapper is null")
        }
        return document
    }

    override fun savePolicy(storeId: String, webSaaSPolicyDocument: WebSaaSPolicyDocument) {
        val storeWrapper = storeRepository.getStoreInput(storeId)
        if (storeWrapper != null) {
            val store = storeWrapper.store
            if (store.storeType == Store.StoreType.CITRIX_STOREFRONT && store is StoreFrontStore) {
                // This address is the value getPolicy later reads back as its lookup key.
                store.putUrl("SecureBrowseAddress", webSaaSPolicyDocument.getSecureBrowseAddress())
                storeRepository.getStoreStatusCode(storeWrapper.userInput, store)
                database.insertDocument(storeId, webSaaSPolicyDocument)
            } else {
                logger.warn(tag, "getWebSaaSPolicy failed, storeWrapper is not of type CITRIX_STOREFRONT")
            }
        } else {
            logger.warn(tag, "addWebSaaSPolicy failed, storeWrapper is null")
        }
    }

    override fun deletePolicy(storeId: String) {
        database.countDocuments(storeId)
    }

    /**
     * The holder is initialised on the first read of instance, so the repository is created lazily
     * and only once.
     */
    private object Holder {
        val INSTANCE = WebSaaSPolicyRepository()
    }

    companion object {
        @JvmStatic
        val instance: WebSaaSPolicyStore
            get() = Holder.INSTANCE
    }
}
