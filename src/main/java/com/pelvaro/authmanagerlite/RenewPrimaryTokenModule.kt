package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryAthenaNetworkDataSource
import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryIPCDataSource
import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryOidcNetworkDataSource
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Registers the sources a primary token is renewed from, under the names DSAuthPrimaryTokenRepository
 * and LogoutService look them up by: the OIDC network and sibling apps over IPC.
 */
internal object RenewPrimaryTokenModule {
    fun defineBeans(module: Module) {
        module.factory<IDSAuthPrimaryTokenDataSource>(named("primaryTokenOidcNwkDataSourceName")) {
            DSAuthPrimaryOidcNetworkDataSource()
        }
        module.factory<IDSAuthPrimaryTokenDataSource>(named("primaryTokenIPCDataSourceName")) {
            DSAuthPrimaryIPCDataSource()
        }
        module.factory<IDSAuthPrimaryTokenDataSource>(named("primaryTokenAthenaNwkDataSourceName")) {
            DSAuthPrimaryAthenaNetworkDataSource()
        }
    }
}
