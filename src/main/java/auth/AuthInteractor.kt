package auth

import app.featureflag.FeatureFlags
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * What a request sent through the auth library needs from the app: its logger, the saved stores
 * (to find a store's address by its name) and the feature flags.
 */
class AuthInteractor : KoinComponent {
    val logger: Logger by inject()
    val storeRepository: IStoreRepository by inject()
    val featureFlags: FeatureFlags
        get() = FeatureFlags.getInstance()
}
