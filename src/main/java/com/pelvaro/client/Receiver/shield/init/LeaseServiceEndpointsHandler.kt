package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.common.ServiceEndpointMap
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.storage.KeyValueStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.net.URISyntaxException

/**
 * Stores one service's endpoints per store, all or nothing: the write happens only if every
 * expected endpoint was returned.
 */
class LeaseServiceEndpointsHandler: KoinComponent {
    private val tag: String = "Shield:LeaseServiceEndpointsHandler"

    private val repository: KeyValueStore by inject()

    private val endpointService: LeaseEndpointService = ServiceLocator.getLeaseEndpointService()

    companion object {
        @JvmStatic
        fun getInstance(): LeaseServiceEndpointsHandler = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance: LeaseServiceEndpointsHandler = LeaseServiceEndpointsHandler()
    }

    /**
     * Check both list contains the same elements
     *
     * @param list first list to compare
     * @param list1 second list to compare
     *
     * @return if the list contains the same elements
     */
    private fun <T> containsSameElements(list: List<T>, list1: List<T>): Boolean{
        // Sizes must match first; the loop below only checks one direction, and equal sizes make
        // that enough when neither list holds duplicates.
        if(list.size != list1.size) {
            return false
        }
        for(element in list){
            if(!list1.contains(element)){
                return false
            }
        }
        return true
    }

    /**
     * Retrieves the service endpoints and stores them using the repository
     *
     * @param store StoreFrontStore instance from where the service endpoints should be acquired and stored
     * @param serviceName Name of the service whose endpoints should be stored
     * @param serviceUrl url from where to fetch endpoints
     *
     * @return Boolean determining if the operation of storing service endpoints was successful or not
     */
    @Throws(IOException::class, URISyntaxException::class, XmlPullParserException::class)
    fun storeEndpoints(
        store: StoreFrontStore,
        serviceName: String,
        serviceUrl: String
    ): Boolean {
        AppLog.debug(tag, "Store endpoints for service: $serviceName")
        // Throws if serviceName has no entry in the map, because a null cannot be cast to a
        // non-null List.
        val serviceEndpoints = ServiceEndpointMap.services[serviceName] as List<String>
        val serviceEndpointList = endpointService.fetchEndpoints(store, serviceUrl)
        if(serviceEndpointList != null){
            if(!containsSameElements(ArrayList(serviceEndpointList.getEndpoints().keys), serviceEndpoints)){
                AppLog.error(tag, "Can not get all the endpoints belong to service: $serviceName")
                return false
            }
            val keyValueList: HashMap<String, String> = HashMap(serviceEndpoints.size)
            for (key in serviceEndpoints) {
                // Safe to assert non-null because the key set matched the expected names just
                // above.
                val endpoints: String = serviceEndpointList.getEndpoint(key)!!
                keyValueList[key] = endpoints
            }

            // Every endpoint is written in one call under the store id.
            if(!repository.setValues(store.storeId, keyValueList)){
                AppLog.error(tag, "Store for endpoints for service: $serviceName failed")
                return false
            }
        } else {
            AppLog.error(tag, "LeaseServiceEndpoints is empty.")
            return false
        }
        AppLog.debug(tag, "Store for endpoints for service: $serviceName success")
        return true
    }
}
