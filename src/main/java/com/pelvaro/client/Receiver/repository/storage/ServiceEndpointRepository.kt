/*
 * A process-wide KeyValueStore that forwards endpoint reads and writes to the StoreDatabaseHelper
 * singleton. The single instance is created on the first getRepository call, when the holder
 * object is initialized.
 */
package com.pelvaro.client.Receiver.repository.storage

import org.koin.core.KoinComponent

class ServiceEndpointRepository : KeyValueStore, KoinComponent {
    private val database: StoreDatabaseHelper = StoreDatabaseHelper.getInstance()

    companion object {
        fun getRepository(): KeyValueStore = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance  = ServiceEndpointRepository()
    }

    override fun getValue(storeId: String, serviceName : String): String {
        return database.getHeaderValue(storeId, serviceName)
    }

    override fun setValues(storeId: String, serviceEndpoints: HashMap<String, String>): Boolean {
        return database.setStoreHeaders(storeId, serviceEndpoints)
    }
}
