/*
 * Implements LeasePropertiesProvider by passing each call straight to the shared
 * StoreDatabaseHelper instance and returning its result unchanged.
 */
package com.pelvaro.client.Receiver.repository.storage

import org.koin.core.KoinComponent

class LeasePropertiesRepository : KoinComponent, LeasePropertiesProvider {

    private val database: StoreDatabaseHelper = StoreDatabaseHelper.getInstance()

    override fun saveLeaseProperties(storeId: String, leaseProperties: String): Boolean {
        return database.isTokenValid(storeId, leaseProperties)
    }

    override fun getLeaseProperties(storeId: String): String? {
        return database.getTokenValue(storeId)
    }

    /**
     * The nested object is created on first use of getInstance, so every caller shares one
     * repository.
     */
    private object Holder {
        val INSTANCE = LeasePropertiesRepository()
    }

    companion object {
        fun getInstance(): LeasePropertiesProvider {
            return Holder.INSTANCE
        }
    }
}
