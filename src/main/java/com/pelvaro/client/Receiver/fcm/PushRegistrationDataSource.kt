/*
 * Declares the operations a push-registration source offers: fetching parameters for a store,
 * saving or removing them, and registering or unregistering a device, with results returned as
 * RxJava Observables.
 */
package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationResult
import io.reactivex.Observable
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

interface PushRegistrationDataSource {
    fun getPushRegistrationParams(store: IStoreRepository.StoreInput) : Observable<PushRegistrationParams>
    fun savePushRegistrationParams(params: PushRegistrationParams)
    fun registerDevice(params: PushRegistrationParams) : Observable<PushRegistrationResult>
    /**
     * PushRepository passes null here for the network call, and "200", a status code or an
     * exception class name for the local call.
     */
    fun unregisterDevice(params: PushRegistrationParams, errorCode: String?) : Observable<String>
    fun removePushRegistrationParams(clearCache: Boolean)
}
