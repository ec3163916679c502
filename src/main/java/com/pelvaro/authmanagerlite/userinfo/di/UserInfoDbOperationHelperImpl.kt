/*
 * Reads and writes the user-info and token tables through the app's own TokenContentProvider.
 * Single-row reads go through query, which gives the newest matching row or null. Token lookups
 * first collect the store's user-row ids, then match token rows against them. getSSOTokens joins
 * the primary token row, its user row and the newest OAuth token into one SSOTokens JSON string.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import com.google.gson.Gson
import org.koin.core.inject

/** The user-info side of this app's token DB, read and written through TokenContentProvider. */
internal class UserInfoDbOperationHelperImpl : AMLKoinComponent, UserInfoDbOperationHelper {
    /**
     * Both are resolved from Koin on first use, not at construction.
     */
    private val context: Context by inject()
    private val gson: Gson by inject()

    /**
     * Only the first row is mapped with read. use closes the cursor even on the early return. A
     * null cursor or an empty result gives null.
     */
    private fun <T> query(path: String, projection: Array<String>?, selection: String?, args: Array<String>?,
                          read: (Cursor) -> T): T? {
        // The newest row first: a refreshed token is kept beside the one it replaces.
        context.contentResolver.query(TokenContentProvider.uriFor(path), projection, selection, args, "_id DESC")?.use {
            if (it.moveToFirst()) return read(it)
        }
        return null
    }

    override fun getUserAuthId(userId: String, authDomain: String, storeUrl: String): Int =
        query(TokenContentProvider.PATH_USER_AUTH_DOMAIN, arrayOf("_id"), "userId=? AND authDomain=? AND storeUrl=?",
            arrayOf(userId, authDomain, storeUrl)) { it.getInt(0) } ?: -1

    /**
     * No sort is given, so the order is the provider's. Ids go out as strings so they can be
     * passed as selection arguments. An empty list means no user rows or no cursor.
     */
    override fun getUserAuthIdsForStore(storeUrl: String): List<String> {
        val ids = ArrayList<String>()
        context.contentResolver.query(TokenContentProvider.uriFor(TokenContentProvider.PATH_USER_AUTH_DOMAIN),
            arrayOf("_id"), "storeUrl=?", arrayOf(storeUrl), null)?.use {
            while (it.moveToNext()) ids.add(it.getInt(0).toString())
        }
        return ids
    }

    /** The primary token row of the store's active user: its user id, challenge and token JSON. */
    private fun primaryTokenRow(storeUrl: String): Array<String?>? {
        val ids = getUserAuthIdsForStore(storeUrl)
        if (ids.isEmpty()) return null
        // One placeholder per id: for ids 3 and 7 the selection is tokenType=? AND userAuthId IN
        // (?,?) with arguments PRIMARY's value, 3, 7. An empty id list would leave the IN list
        // empty, hence the early return above.
        return query(TokenContentProvider.PATH_TOKEN, arrayOf("userAuthId", "challenge", "data"),
            "tokenType=? AND userAuthId IN (" + ids.joinToString(",") { "?" } + ")",
            arrayOf(TokenType.PRIMARY.value) + ids) { arrayOf(it.getString(0), it.getString(1), it.getString(2)) }
    }

    override fun getRequestTokenResponse(storeUrl: String): RequestTokenResponse? =
        primaryTokenRow(storeUrl)?.get(2)?.let { gson.fromJson(it, RequestTokenResponse::class.java) }

    /**
     * Returns data, clientId and scope of the newest OAuth row of the store's users. The client
     * and scope filter applies only when both are given; otherwise any client and scope match.
     */
    private fun oauthTokenData(storeUrl: String, clientId: String?, scope: String?): Array<String?>? {
        val ids = getUserAuthIdsForStore(storeUrl)
        if (ids.isEmpty()) return null
        var selection = "userAuthId IN (" + ids.joinToString(",") { "?" } + ")"
        var args = ids.toTypedArray()
        if (clientId != null && scope != null) {
            selection = "clientId=? AND scope=? AND $selection"
            args = arrayOf(clientId, scope) + args
        }
        return query(TokenContentProvider.PATH_OAUTH_TOKEN, arrayOf("data", "clientId", "scope"), selection, args) {
            arrayOf(it.getString(0), it.getString(1), it.getString(2))
        }
    }

    override fun getOidcToken(storeUrl: String, clientId: String, scope: String): String? =
        oauthTokenData(storeUrl, clientId, scope)?.get(0)?.let { gson.fromJson(it, OAuthToken::class.java).accessToken }

    /**
     * The path picks the provider's delete. The store url goes only as a selection argument, with
     * no selection string, and the deleted-row count comes back.
     */
    override fun deleteUserInfo(storeUrl: String): Int =
        context.contentResolver.delete(TokenContentProvider.uriFor(TokenContentProvider.PATH_LOGOUT), null, arrayOf(storeUrl))

    override fun deleteByAuthDomain(authDomain: String): Int =
        context.contentResolver.delete(TokenContentProvider.uriFor(TokenContentProvider.PATH_AUTH_DOMAIN_CHANGED), null, arrayOf(authDomain))

    override fun deleteAll(): Int =
        context.contentResolver.delete(TokenContentProvider.uriFor(TokenContentProvider.PATH_CLEAN_DATABASE), null, null)

    override fun getActiveStoreUrl(): String? =
        query(TokenContentProvider.PATH_ACTIVE_STORE, arrayOf("storeUrl"), "isActiveStore=?", arrayOf("1")) { it.getString(0) }

    /** Marks the store active; a store with no user yet gets a row of its own to hold the mark. */
    override fun setActiveStoreUrl(url: String) {
        val values = ContentValues().apply { put("isActiveStore", "1") }
        val updated = context.contentResolver.update(TokenContentProvider.uriFor(TokenContentProvider.PATH_ACTIVE_STORE),
            values, "storeUrl=?", arrayOf(url))
        // Nothing updated means this store has no row yet, so one is inserted carrying both the
        // url and the mark.
        if (updated == 0) {
            values.put("storeUrl", url)
            context.contentResolver.insert(TokenContentProvider.USER_INFO_URI, values)
        }
    }

    /**
     * Rows whose authDomain is empty are passed over; the newest of the rest gives the domain.
     */
    override fun getAuthDomain(storeUrl: String): String? =
        query(TokenContentProvider.PATH_USER_AUTH_DOMAIN, arrayOf("authDomain"), "storeUrl=? AND authDomain<>?",
            arrayOf(storeUrl, "")) { it.getString(0) }

    override fun getSSOTokens(storeUrl: String): String? {
        val row = primaryTokenRow(storeUrl) ?: return null
        // row[0] is the userAuthId, the _id of the user row holding the user id and auth domain.
        // Without that row, null is returned.
        val user = query(TokenContentProvider.PATH_USER_AUTH_DOMAIN, arrayOf("userId", "authDomain"), "_id=?",
            arrayOf(row[0] ?: "")) { arrayOf(it.getString(0), it.getString(1)) } ?: return null
        // Only serviceUrl is taken from the parsed challenge; the challenge and token JSON go on
        // as raw strings.
        val challenge = gson.fromJson(row[1], AuthChallenge::class.java)
        // Any client and scope match here. When there is no OAuth row, its three fields become
        // empty strings.
        val oauth = oauthTokenData(storeUrl, null, null)
        return gson.toJson(SSOTokens(user[0] ?: "", storeUrl, user[1] ?: "", challenge.serviceUrl, row[1] ?: "",
            row[2] ?: "", oauth?.get(1) ?: "", oauth?.get(2) ?: "", oauth?.get(0) ?: ""))
    }
}
