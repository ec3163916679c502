/*
 * Declares three reactive calls keyed by a store input: register emits a PushRegistrationResult,
 * refresh emits PushRegistrationParams and unregister emits a string.
 */
package app.store.registration

import io.reactivex.Observable
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

interface PushRegistrationService {
    fun register(storeInput: IStoreRepository.StoreInput): Observable<PushRegistrationResult>
    fun refresh(storeInput: IStoreRepository.StoreInput): Observable<PushRegistrationParams>
    fun unregister(storeInput: IStoreRepository.StoreInput): Observable<String>
}
