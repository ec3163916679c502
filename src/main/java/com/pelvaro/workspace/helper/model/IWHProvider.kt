package com.pelvaro.workspace.helper.model

/** The workspace helper's provider (WHProvider), as WHProviderService calls it (store discovery, with its document model, is the platform-SDK part's). */
interface IWHProvider {
    fun authenticationTypeForStoreAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback)

    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType>
}
