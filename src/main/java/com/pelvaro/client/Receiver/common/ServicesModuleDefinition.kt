/*
 * Fills a Koin module with the Receiver client's service definitions. Invoking the object with a
 * module runs registerServices, which adds factory entries only. Koin therefore calls each
 * definition anew on every lookup rather than caching a single instance.
 */
package com.pelvaro.client.Receiver.common

import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IdpConfigurationService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.WebSaaSPolicyService
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object ServicesModuleDefinition : (Module) -> Unit {
    override fun invoke(module: Module) {
        registerServices(module)
    }

    private fun registerServices(m : Module){
        // The first three entries share the StoreApi type, so only their named qualifiers tell
        // them apart, and a lookup must pass the matching name.
        m.factory<IApiService.StoreApi>(named("accountService"), definition = AccountServiceDefinition())
        m.factory<IApiService.StoreApi>(named("discoveryService"), definition = DiscoveryServiceDefinition())
        m.factory<IApiService.StoreApi>(named("endpointService"), definition = EndpointServiceDefinition())
        // Each of these types is bound once, so no qualifier is needed.
        m.factory<WebSaaSPolicyService>(definition = WebSaaSPolicyServiceFactory)
        m.factory<NGSSessionService>(definition = NGSSessionServiceFactory)
        m.factory<IdpConfigurationService>(definition = IdpConfigurationServiceFactory)
        m.factory<SecurityUtils>(definition = SecurityUtilsFactory)
        m.factory<WebSaasPolicyHelper>(definition = WebSaasPolicyHelperFactory)
    }
}
