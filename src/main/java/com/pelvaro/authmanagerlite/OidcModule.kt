package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.oidc.impl.OIDCDiscoveryEndpointNetworkDataSource
import com.pelvaro.authmanagerlite.oidc.impl.OIDCDiscoveryEndpointRepository
import org.koin.core.module.Module

/** Registers the OIDC discovery repository and the network source it reads the discovery document from. */
internal object OidcModule {
    fun defineModule(module: Module) {
        module.factory { OIDCDiscoveryEndpointRepository() }
        module.factory { OIDCDiscoveryEndpointNetworkDataSource() }
    }
}
