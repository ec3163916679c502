/*
 * Unregisters the device from a store's push notifications by passing the store input to the
 * injected registration service and returning that service's observable.
 */
package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationService
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import io.reactivex.Observable
import org.koin.core.inject

/** Removes the device's push registration for a store, as its logout does. */
class PushDeregistrationUseCase : ObservableUseCase<IStoreRepository.StoreInput, String>() {
    /**
     * Resolved lazily from Koin on first use.
     */
    private val pushRegistrationService: PushRegistrationService by inject()

    override fun createObservable(param: IStoreRepository.StoreInput): Observable<String> =
        pushRegistrationService.unregister(param)
}
