/*
 * Registers push-registration, authentication and network helpers into a Koin module when the
 * object is invoked with it. Most bindings are factories, so each request builds a fresh instance.
 * Only the Firebase messaging binding is a single.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.fcm.sdk.api.UserApi
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.HttpRequestBuilders
import com.google.firebase.messaging.FirebaseMessaging
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import app.store.registration.PushRegistrationService

internal object DrsModulesDefinition : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.run {

            // Both data-source bindings share one type and differ only by name, so callers must
            // pass the exact qualifier.
            factory<PushRegistrationDataSource>(named("deviceRegistrationSharedPrefDataSource")) {
                PushDataSourceSharedPref()
            }

            factory<PushRegistrationDataSource>(named("deviceRegistrationSharedPrefNetworkSource")) {
                PushDataSourceNetwork()
            }

            factory<PushRegistrationService> {
                PushRepository()
            }

            // Although declared as a factory, the instance returned depends on what ServiceLocator
            // hands back.
            factory<AuthManService> {
                ServiceLocator.getAuthRepository()
            }

            // Parameters are passed by the caller as (basePath, storeId)
            factory { (basePath: String, storeId: String) ->
                UserApi(basePath, storeId)
            }

            factory { HttpRequestBuilders() }
            factory(named("userDetailService")) { UserDetailsService() }

            // Wraps Firebase's process-wide instance, so only the first lookup calls getInstance.
            single(named("firebaseInstance")) {
                FirebaseMessaging.getInstance()
            }
        }
    }
}
