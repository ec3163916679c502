/*
 * Registers shared application-wide dependencies into a Koin module when the object is invoked
 * with that module, so it serves as a module-building function. Every binding is a single, created
 * lazily on first request and then reused for the container's lifetime. Named qualifiers separate
 * bindings of the same type, so callers must ask for the same name.
 */
package com.pelvaro.client.Receiver.fcm

import android.content.Context
import android.content.SharedPreferences
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.PendoFeatureCache
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.util.SecurePrefs
import com.squareup.moshi.Moshi
import app.featureflag.FeatureFlags
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object CommonModulesDefinition : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.run {

            single(named("defaultSharedPreference")) {
                // The constructor argument is resolved from the container by type when this
                // singleton is first created.
                AppPreferences(get())
            }

            single {
                NotificationBuilderHelper()
            }

            single {
                Encryption()
            }

            single(named("moshiParser")) {
                Moshi.Builder().build()
            }

            // The explicit SharedPreferences type makes the binding resolvable by the interface
            // rather than the concrete class.
            single<SharedPreferences>(named("androidPrivateSharedPreference")) {
                // This needs androidContext to have been supplied when Koin was started; otherwise
                // resolution fails.
                androidContext().getSharedPreferences("private_prefs", Context.MODE_PRIVATE)
            }

            single {
                SecurePrefs.getInstance()
            }

            single {
                FeatureFlags.getInstance()
            }

            // Delegates to ServiceLocator, so Koin users and ServiceLocator callers share one
            // repository instance.
            single<IStoreRepository> {
                ServiceLocator.getStoreRepository()
            }

            // The name is required because an unqualified String binding would match any String
            // request.
            single<String>(named("applicationId")) {
                androidContext().packageName
            }

            single(named("pendoFeatureIntro")) {
                PendoFeatureCache()
            }
        }
    }
}
