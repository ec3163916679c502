/*
 * Builds push registration parameters from the current store, a pair of account records and an
 * endpoint document. Store fields give the store id and instance id, the pair gives the customer
 * and GUID, and the document gives both endpoint URLs.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument
import app.store.registration.PushRegistrationParams

internal class PushRegistrationParamsBuilder(val store: IStoreRepository.StoreInput) :
        (Pair<String, String>, EndPointDocument) -> PushRegistrationParams {
    override fun invoke(accountRecordsResult: Pair<String, String>, endpointDocument: EndPointDocument): PushRegistrationParams {

        val storeIdentifier = store.store.storeId
        // The pair's first element is used as the customer id and its second as the store GUID.
        val customerId = accountRecordsResult.first;
        // A missing endpoint yields the text "null"
        val deviceRegistrationEndpoint = endpointDocument.getEndPoint(EndPoint.EPID.DEVICE_MANAGEMENT)?.url.toString()
        val deviceDeRegistrationEndpoint = endpointDocument.getEndPoint(EndPoint.EPID.APPLICATION_DEREGISTRATION)?.url.toString()
        // The instance id comes from the store key, which is separate from storeId.
        val storeInstanceIdentifier = store.store.key
        val storeGuid = accountRecordsResult.second
        // Null fills the first positional parameter, and every other argument is named.
        return PushRegistrationParams(null, deviceRegistrationEndpoint = deviceRegistrationEndpoint, deviceDeRegistrationEndpoint = deviceDeRegistrationEndpoint, customerId = customerId, storeInstanceId = storeInstanceIdentifier, storeGuid = storeGuid, storeId = storeIdentifier)
    }
}
