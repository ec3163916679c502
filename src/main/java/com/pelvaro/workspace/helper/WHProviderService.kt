package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result

/**
 * Forwards store authentication-type requests, asynchronous with a callback or synchronous
 * returning a success result, to an IWHProvider. The root scope is read when the object is first
 * accessed, so Koin must be started by then. The provider itself is looked up on the first fetch.
 */
object WHProviderService : KoinAware {

    // The scope is resolved right away; only the lookup of the provider is deferred.
    private val whProviderLazy: Lazy<IWHProvider> = getKoin().rootScope.let { scope ->
        lazy { scope.get<IWHProvider>(IWHProvider::class, null, null) }
    }

    @JvmStatic
    fun fetchAuthTypeAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) = provider().authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)

    @JvmStatic
    fun fetchAuthTypeSync(url: String): Result.Success<CtxStoreAuthType> = provider().authenticationTypeForStoreSync(url)

    private fun provider(): IWHProvider = whProviderLazy.value

}
