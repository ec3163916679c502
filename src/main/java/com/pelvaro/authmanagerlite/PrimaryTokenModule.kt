/*
 * Adds the token repositories and CtxStoreSdkHelper to a given Koin module as singles. Each is
 * built on first lookup and then shared by all injections from that Koin container.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.di.DSAuthPrimaryTokenRepository
import com.pelvaro.authmanagerlite.authtoken.di.DSAuthSecondaryTokenRepository
import org.koin.core.module.Module

object PrimaryTokenModule : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Bindings are keyed by the interface type, so consumers must ask for
        // IDSAuthSecondaryTokenRepository, not the concrete class.
        module.single<IDSAuthSecondaryTokenRepository> {
            DSAuthSecondaryTokenRepository()
        }

        module.single<IDSAuthPrimaryTokenRepository> {
            DSAuthPrimaryTokenRepository()
        }

        module.single<CtxStoreSdkHelper> {
            CtxStoreSdkHelper()
        }
    }
}
