/*
 * Looks up the auth type of a store URL through the workspace helper, either with a callback or by
 * blocking and reducing the result to a name string.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.workspace.helper.WHProviderService
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback

internal class CtxStoreSdkHelper: AMLKoinComponent {

    fun getAuthTypeForStoreUrlAsync(url: String,ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        WHProviderService.fetchAuthTypeAsync(url, ctxStoreAuthTypeCallback)
    }

    fun isAuthTypeSupported(type: String): Boolean {
        // Matches the enum name, which is the same string form getAuthTypeForStoreUrl returns.
        return type == CtxStoreAuthType.CIPDSAUTH.name
    }

    fun getAuthTypeForStoreUrl(url: String): String {
        // Blocks the caller; any other value, including null data, falls to UNDEFINED.
        when (WHProviderService.fetchAuthTypeSync(url).data) {
            CtxStoreAuthType.CIPDSAUTH -> {
                return CtxStoreAuthType.CIPDSAUTH.name
            }

            else -> {
                return CtxStoreAuthType.UNDEFINED.name
            }
        }
    }
}
