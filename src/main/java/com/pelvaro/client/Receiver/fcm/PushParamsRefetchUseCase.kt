package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationService
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import io.reactivex.Observable
import org.koin.core.inject

/** Fetches a store's push registration parameters again, as the store browser asks after a refresh. */
class PushParamsRefetchUseCase : ObservableUseCase<IStoreRepository.StoreInput, PushRegistrationParams>() {
    private val pushRegistrationService: PushRegistrationService by inject()

    override fun createObservable(param: IStoreRepository.StoreInput): Observable<PushRegistrationParams> =
        pushRegistrationService.refresh(param)
}
