/*
 * Registers the secondary token data source as a Koin factory, so each lookup gets a new
 * SecondaryNetworkTokenSource.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.di.SecondaryNetworkTokenSource
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object SecondaryTokenModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // The qualifier is part of the key, so lookups must pass
        // named("secondaryTokenNwkDataSourceName") or Koin will not find this binding.
        module.factory<IDSAuthSecondaryTokenDataSource>(named("secondaryTokenNwkDataSourceName")) {
            SecondaryNetworkTokenSource()
        }
    }
}
