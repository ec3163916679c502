/*
 * Contract for saving and reading a lease-properties string by store id.
 */
package com.pelvaro.client.Receiver.repository.storage

interface LeasePropertiesProvider {
    fun saveLeaseProperties(storeId: String, leaseProperties: String): Boolean
    fun getLeaseProperties(storeId: String): String?
}
