/*
 * Registers three IOAuthTokenDataSource implementations (network, database and IPC) in a Koin
 * Module, each under its own string-named qualifier. They all share one type, so a caller picks a
 * source by passing the matching name. The strings here and at lookup must match exactly.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenDbDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenIPCDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenNetworkDataSource
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.qualifier.named

internal object OAuthModule : (Module) -> Unit {
    internal fun defineOAuthBeans(module: Module) {
        // Factory makes Koin build a new instance on every lookup, so no data source object is
        // shared between callers.
        val kind = Kind.Factory
        // Without a qualifier, the three definitions would have the same key,
        // IOAuthTokenDataSource, and would clash.
        val networkQualifier: Qualifier = named("oAuthTokenNetworkDataSourceName")
        val networkDefinition = BeanDefinition<IOAuthTokenDataSource>(networkQualifier, null, IOAuthTokenDataSource::class)
        networkDefinition.definition = { OAuthTokenNetworkDataSource() }
        networkDefinition.kind = kind
        // With override false, declaring another definition with this type and qualifier is
        // rejected instead of replacing this one.
        module.declareDefinition(networkDefinition, Options(false, false))
        val dbQualifier: Qualifier = named("oAuthTokenDbDataSourceName")
        val dbDefinition = BeanDefinition<IOAuthTokenDataSource>(dbQualifier, null, IOAuthTokenDataSource::class)
        dbDefinition.definition = { OAuthTokenDbDataSource() }
        dbDefinition.kind = kind
        module.declareDefinition(dbDefinition, Options(false, false))
        val ipcQualifier: Qualifier = named("oAuthTokenIPCDataSourceName")
        val ipcDefinition = BeanDefinition<IOAuthTokenDataSource>(ipcQualifier, null, IOAuthTokenDataSource::class)
        ipcDefinition.definition = { OAuthTokenIPCDataSource() }
        ipcDefinition.kind = kind
        module.declareDefinition(ipcDefinition, Options(false, false))
    }

    override fun invoke(module: Module) = defineOAuthBeans(module)
}
