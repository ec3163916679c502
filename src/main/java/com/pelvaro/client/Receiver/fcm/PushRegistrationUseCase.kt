/*
 * Registers the device for a store's push notifications by passing the store input straight to the
 * injected registration service.
 */
package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationResult
import app.store.registration.PushRegistrationService
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import io.reactivex.Observable
import org.koin.core.inject

/** Registers the device for push notifications of a store. */
class PushRegistrationUseCase : ObservableUseCase<IStoreRepository.StoreInput, PushRegistrationResult>() {
    private val pushRegistrationService: PushRegistrationService by inject()

    /**
     * Errors and retries come only from the service's observable, because this method adds no
     * handling of its own.
     */
    override fun createObservable(param: IStoreRepository.StoreInput): Observable<PushRegistrationResult> =
        pushRegistrationService.register(param)
}
