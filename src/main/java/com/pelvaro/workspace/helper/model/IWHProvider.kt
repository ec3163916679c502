package com.pelvaro.workspace.helper.model

/** The workspace helper's provider (WHProvider): a store's auth type, and its store discovery. */
interface IWHProvider {
    fun authenticationTypeForStoreAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback)

    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType>

    fun doStoreDiscoveryForStoreURL(url: String, ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback)
}
