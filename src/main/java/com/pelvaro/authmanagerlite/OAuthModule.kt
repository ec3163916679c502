package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenDbDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenIPCDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenNetworkDataSource
import lj.KoinModuleDefinition
import nj.KoinQualifier
import nj.QualifierFactory
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options

internal object OAuthModule : (KoinModuleDefinition) -> Unit {
    internal fun defineOAuthBeans(module: KoinModuleDefinition) {
        // Factory kind gives a fresh data source on every resolution rather than one shared
        // instance.
        val kind = Kind.Factory
        // Three implementations share the IOAuthTokenDataSource type, so each needs a distinct
        // named qualifier to be resolved; callers must use the same string.
        val networkQualifier: KoinQualifier = QualifierFactory.named("oAuthTokenNetworkDataSourceName")
        val networkDefinition = BeanDefinition<IOAuthTokenDataSource>(networkQualifier, null, IOAuthTokenDataSource::class)
        networkDefinition.i { OAuthTokenNetworkDataSource() }
        networkDefinition.j(kind)
        // Override is off here, so declaring another definition with the same qualifier and type
        // is rejected rather than silently replacing this one.
        module.declareDefinition(networkDefinition, Options(false, false))
        val dbQualifier: KoinQualifier = QualifierFactory.named("oAuthTokenDbDataSourceName")
        val dbDefinition = BeanDefinition<IOAuthTokenDataSource>(dbQualifier, null, IOAuthTokenDataSource::class)
        dbDefinition.i { OAuthTokenDbDataSource() }
        dbDefinition.j(kind)
        module.declareDefinition(dbDefinition, Options(false, false))
        val ipcQualifier: KoinQualifier = QualifierFactory.named("oAuthTokenIPCDataSourceName")
        val ipcDefinition = BeanDefinition<IOAuthTokenDataSource>(ipcQualifier, null, IOAuthTokenDataSource::class)
        ipcDefinition.i { OAuthTokenIPCDataSource() }
        ipcDefinition.j(kind)
        module.declareDefinition(ipcDefinition, Options(false, false))
    }

    override fun invoke(module: KoinModuleDefinition) = defineOAuthBeans(module)
}
