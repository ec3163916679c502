/*
 * Contract for clearing all tokens held for a given store URL.
 */
package com.pelvaro.client.Receiver.repository.storage

interface TokenDataSource {
    fun removeTokensForStore(storeUrl: String)
}
