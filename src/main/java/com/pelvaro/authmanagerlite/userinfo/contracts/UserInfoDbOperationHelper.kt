package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/** The user-info table's operations (registered as "userInfoDBHelperName"), as the logout and clean-up jobs call them. */
interface UserInfoDbOperationHelper {
    fun getUserAuthIdsForStore(storeUrl: String): List<String>

    fun getRequestTokenResponse(storeUrl: String): RequestTokenResponse?

    fun getOidcToken(storeUrl: String, clientId: String, scope: String): String?

    fun deleteUserInfo(storeUrl: String): Int

    fun deleteByAuthDomain(authDomain: String): Int

    fun deleteAll(): Int

    /** The _id of the user row for this user, auth domain and store; -1 when there is none. */
    fun getUserAuthId(userId: String, authDomain: String, storeUrl: String): Int

    fun getActiveStoreUrl(): String?

    fun setActiveStoreUrl(url: String)

    fun getAuthDomain(storeUrl: String): String?

    /** The store's tokens as SSOTokens JSON; null when no primary token is kept for it. */
    fun getSSOTokens(storeUrl: String): String?
}

/** The name some callers give the same helper. */
typealias IUserInfoDbOperationHelperImpl = UserInfoDbOperationHelper
