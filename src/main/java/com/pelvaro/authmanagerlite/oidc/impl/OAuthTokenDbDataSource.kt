/*
 * Reads, writes and deletes OIDC tokens in this app's TokenContentProvider. A store's rows are
 * found through the user ids that UserInfoDbOperationHelper gives for the store url. findToken
 * builds one query over those ids, optionally narrowed by client id and scope, and parses the
 * first row's JSON with Gson; getOAuthToken and isTokenCached both go through it. Saving and
 * deleting go straight to the provider's OIDC token path, where the provider links the row to a
 * user row itself.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import android.content.ContentValues
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.contracts.IOAuthTokenDataSource
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import com.google.gson.Gson
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

/** The OIDC tokens kept in this app's token DB, one per store user, client and scope. */
internal class OAuthTokenDbDataSource : IOAuthTokenDataSource, AMLKoinComponent {
    private val context: Context by inject()
    private val gson: Gson by inject()
    private val userInfoDbOperationHelper: UserInfoDbOperationHelper by inject(named("userInfoDBHelperName"))

    private fun findToken(storeUrl: String, clientId: String?, scope: String?): OAuthToken? {
        // With no user row for the store there can be no token, so null is returned without
        // querying.
        val ids = userInfoDbOperationHelper.getUserAuthIdsForStore(storeUrl)
        if (ids.isEmpty()) return null
        // There is one placeholder per id, and client and scope are put in front, so their args
        // must be prepended in the same order. For example, ids [3, 7] with client c and scope s
        // give "clientId=? AND scope=? AND userAuthId IN (?,?)" with args [c, s, 3, 7].
        var selection = "userAuthId IN (" + ids.joinToString(",") { "?" } + ")"
        var args = ids.toTypedArray()
        if (clientId != null && scope != null) {
            selection = "clientId=? AND scope=? AND $selection"
            args = arrayOf(clientId, scope) + args
        }
        context.contentResolver.query(TokenContentProvider.OAUTH_TOKENS_URI, arrayOf("data"), selection, args, "_id DESC")?.use {
            // The newest first: a refreshed token is kept beside the one it replaces.
            if (it.moveToFirst()) return gson.fromJson(it.getString(0), OAuthToken::class.java)
        }
        return null
    }

    override fun getOAuthToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> =
        Observable.create { emitter ->
            val config = tokenEndpointRefreshQueryParams.oidcConfiguration
            // The lookup runs on subscribe. When no row matches, the stream ends with NoDataError
            // rather than completing empty.
            val token = findToken(tokenEndpointRefreshQueryParams.storeUrl, config.athenaClientID, config.scope)
            if (token != null) {
                emitter.onNext(token)
                emitter.onComplete()
            } else {
                emitter.onError(NoDataError())
            }
        }

    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        throw UnsupportedOperationException()
    }

    override fun saveOAuthToken(oidcDbParam: OIDCDbDataParams) {
        val values = ContentValues().apply {
            // Nulls become empty strings because the provider finds the user row by userId,
            // authDomain and storeUrl with empty-string defaults. Setting both active flags to 1
            // makes the provider clear isActiveStore on users of every other store.
            put("userId", oidcDbParam.userId ?: "")
            put("storeUrl", oidcDbParam.storeUrl ?: "")
            put("authDomain", oidcDbParam.authDomain ?: "")
            put("isActiveUser", "1")
            put("isActiveStore", "1")
            put("clientId", oidcDbParam.clientId)
            put("scope", oidcDbParam.scope)
            put("data", gson.toJson(oidcDbParam.data))
        }
        context.contentResolver.insert(TokenContentProvider.OAUTH_TOKENS_URI, values)
    }

    override fun deleteToken(storeUrl: String) {
        val ids = userInfoDbOperationHelper.getUserAuthIdsForStore(storeUrl)
        if (ids.isNotEmpty()) {
            // Removes every OIDC token of every user of the store, whatever the client or scope.
            // When the store has no users, nothing is deleted.
            context.contentResolver.delete(TokenContentProvider.OAUTH_TOKENS_URI,
                "userAuthId IN (" + ids.joinToString(",") { "?" } + ")", ids.toTypedArray())
        }
    }

    /**
     * Any client and scope count here, since both are passed as null.
     */
    override fun isTokenCached(storeUrl: String): Boolean = findToken(storeUrl, null, null) != null
}
