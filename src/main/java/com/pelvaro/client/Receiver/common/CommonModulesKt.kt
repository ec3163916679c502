@file:JvmName("CommonModulesKt")

package com.pelvaro.client.Receiver.common

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import analytics.AnalyticsTracker
import android.webkit.CookieManager
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyRepository
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyStore
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.ui.updateManager.InAppUpdateManager
import app.featureflag.FeatureFlags
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The feature flags singleton is registered under a qualifier, so injection sites must request it
 * with the same name or resolution fails.
 */
val featureFlagModule: Module = module {
    single(named(CommonModules.featureFlagManagerName)) { FeatureFlags.getInstance() }
}

val commonModule: Module = module {
    single<Logger> { AppLogger }
    single<WebSaaSPolicyStore> { WebSaaSPolicyRepository.instance }
    single { CookieManager.getInstance() }

    // AppUpdateManagerFactory.create receives the application context from Koin, so startKoin must set androidContext
    // before this is first resolved.
    single<AppUpdateManager> { AppUpdateManagerFactory.create(androidContext()) }
    single { InAppUpdateManager() }
    single { AnalyticsTracker.getInstance() }
    // A factory rather than a single, so the block runs on every request; it always yields true
    // here.
    factory(named("isProductionBuild")) {
        true
    }
}

/**
 * The store services, the policy, NGS and IdP services and the security helpers that the use cases
 * inject (see ServicesModuleDefinition).
 */
val services: Module = module(moduleDeclaration = ServicesModuleDefinition)
