package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.storage.LeasePropertiesProvider
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Process-wide singleton; the repository is injected lazily on first use, while the service is
 * resolved from the service locator as soon as the instance is built.
 */
class LeasePropertiesHandler : KoinComponent {
    private val tag: String = "Shield:LeasePropertiesHandler"
    private val repository: LeasePropertiesProvider by inject()
    private val service: LeasePropertiesService = ServiceLocator.getLeasePropertiesService()

    companion object {
        @JvmStatic
        fun getInstance(): LeasePropertiesHandler = SingletonHolder.instance
    }

    /**
     * Holder object defers construction until getInstance is first called, and JVM class
     * initialization makes that creation happen once.
     */
    private object SingletonHolder {
        val instance: LeasePropertiesHandler = LeasePropertiesHandler()
    }

    /**
     * Fetch lease properties and store them locally in database
     *
     * @param store store from where properties have to fetch
     * @param propertiesUrl lease properties url
     * @param isUiAllowed flag passed to the authentication login options
     *
     * @return Boolean result of store operation
     *           True: If fetched properties and stored them successfully
     *           False: Otherwise
     */
    fun storeLeaseProperties(store: StoreFrontStore, propertiesUrl: String, isUiAllowed: Boolean): Boolean {
        // A null result covers an empty url, an authentication failure and a read failure alike,
        // so none of these reach the database.
        val leaseInfoJson = service.fetchLeaseProperties(store, propertiesUrl, isUiAllowed)

        if(leaseInfoJson != null){
            AppLog.debug(tag, "Store lease properties to database")
            // The outcome of the save is passed straight back, so a failed write also returns
            // false.
            return repository.saveLeaseProperties(store.storeId, leaseInfoJson)
        }
        AppLog.error(tag, "LeaseProperties is empty.")
        return false
    }
}
