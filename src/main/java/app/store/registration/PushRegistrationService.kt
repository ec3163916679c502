package app.store.registration

import async.AsyncResult
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

/**
 * Each operation completes asynchronously; unregister yields a String rather than registration
 * params.
 */
interface PushRegistrationService {
    fun register(storeInput: IStoreRepository.StoreInput): AsyncResult<PushRegistrationResult>
    fun refresh(storeInput: IStoreRepository.StoreInput): AsyncResult<PushRegistrationParams>
    fun unregister(storeInput: IStoreRepository.StoreInput): AsyncResult<String>
}
