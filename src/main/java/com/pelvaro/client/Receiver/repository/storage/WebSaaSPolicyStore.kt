package com.pelvaro.client.Receiver.repository.storage

import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument

/**
 * Abstracts per-store WebSaaS policy persistence. A null result from getPolicy means no policy is
 * available for that store.
 */
interface WebSaaSPolicyStore {
    /**
     * Fetch the [WebSaaSPolicyDocument] corresponding to the given Store
     *
     * @param storeId: Store Id to get the policy corresponding to
     * @return Returns [WebSaaSPolicyDocument] for the given store
     */
    fun getPolicy(storeId: String): WebSaaSPolicyDocument?

    /**
     * Persists the [WebSaaSPolicyDocument] for the given Store
     *
     * @param storeId: Store Id to set the policy corresponding to
     * @param webSaaSPolicyDocument: Document to persist
     */
    fun savePolicy(storeId: String, webSaaSPolicyDocument: WebSaaSPolicyDocument)

    /**
     * Delete the [WebSaaSPolicyDocument] corresponding to the given Store
     *
     * @param storeId: Store Id to delete the policy corresponding to
     */
    fun deletePolicy(storeId: String)
}
