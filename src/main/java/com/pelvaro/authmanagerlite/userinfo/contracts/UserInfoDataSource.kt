package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo
import io.reactivex.Single

/** Where the active store and the shared tokens are read: this app's token DB or a sibling app (IPC). */
interface UserInfoDataSource {
    fun getActiveStoreUrl(): Single<String?>
    fun setActiveStoreUrl(url: String)
    fun getActiveStoreInfo(): Single<StoreInfo?>
    fun getSsoTokens(storeUrl: String): String?
    fun getActiveStoreInfoFromCwa(): StoreInfo?
}

/** The name the DB source gives the same contract. */
typealias IUserInfoDataSource = UserInfoDataSource
