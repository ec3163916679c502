package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo
import io.reactivex.Single

/** The active store and the tokens shared with sibling apps. */
interface UserInfoRepository {
    fun setActiveStoreUrl(url: String)
    fun getActiveStoreUrl(): Single<String?>
    fun getActiveStoreInfo(): Single<StoreInfo?>
    fun getActiveStoreInfoFromCwa(): StoreInfo?
    fun setSsoTokens(ssoTokensString: String): Boolean
    fun getSsoTokens(storeUrl: String): String?
}
