/*
 * Reads and writes SSO data held by other apps' content providers on the device, reaching each
 * through a content URI built from a fixed authority or from a package name plus the
 * ".tokenprovider" suffix. Token lookups run in two steps: fetchActiveUserFromApp first resolves a
 * userAuthId, optionally narrowed by the active-user list from v1/userdetail, and only then is the
 * token table queried together with that id. Stored tokens travel as Gson JSON strings in the
 * first cursor column and are decoded into RequestTokenResponse or OAuthToken. Each operation
 * acquires its own ContentProviderClient, logs RemoteException instead of throwing it, and
 * releases the cursor and client before returning, so failures come back as null, -1, 0 or an
 * empty list, or are only logged. The class keeps no mutable state; its collaborators are
 * Koin-injected references.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentProviderClient
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import android.util.Log
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.TokenContentUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCRequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.google.gson.Gson
import org.koin.core.inject

internal class SSOUtils : AMLKoinComponent {

    private val TAG = "SSOUtils"
    /**
     * Formatted with a package name by buildProviderUri, so "com.example.app" becomes the
     * authority "com.example.app.tokenprovider".
     */
    private val TOKEN_AUTHORITY_FORMAT = "%s.tokenprovider"
    /**
     * Each dependency is injected lazily through Koin, so it is resolved on first use rather than
     * when the object is constructed.
     */
    private val context by inject<Context>()
    private val logger by inject<ILogger>()
    private val buildUtils by inject<BuildUtils>()
    private val trustedAppsProvider by inject<TrustedAppsProvider>()
    private val tokenContentUtils by inject<TokenContentUtils>()
    private val gson by inject<Gson>()

    /**
     * Returns a StoreInfo only when isProviderTrusted accepts the first SSOLibDataProvider URI and
     * the active workspace store address it yields is non-empty. The Athena domain is read second,
     * against the same authority without a second check, and is passed into StoreInfo as returned,
     * possibly null.
     */
    fun getStoreInfoFromCWA(): StoreInfo? {
        val activeWorkspaceStoreUri = buildUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getActiveWorkspaceStoreAddress")
        if (!trustedAppsProvider.isProviderTrusted(context, activeWorkspaceStoreUri)) return null
        val activeWorkspaceStoreAddress = getCWASSOValue(activeWorkspaceStoreUri)

        if (!activeWorkspaceStoreAddress.isNullOrEmpty()) {
            val athenaAuthUri = buildUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getAthenaAuthDomain")
            val athenaDomain = getCWASSOValue(athenaAuthUri)
            return StoreInfo(activeWorkspaceStoreAddress, athenaDomain)
        }
        return null
    }

    /**
     * Sends the request's authDomain, serviceUrl and storeUrl plus the token serialized as Gson
     * JSON to the setSSOTokenFromAML path, and returns the Uri the provider gives back. It returns
     * null when isProviderTrusted refuses, no client can be acquired, or the insert throws
     * RemoteException.
     */
    fun publishToCWA(requestParamInternal: RequestParamInternal, amlToken: RequestTokenResponse): Uri? {
        val tokenUri = buildUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "setSSOTokenFromAML")
        var tokenContentProviderClient: ContentProviderClient? = null
        if (trustedAppsProvider.isProviderTrusted(context, tokenUri)) {
            val contentValues = ContentValues()
            contentValues.put("authDomain", requestParamInternal.requestParam.authDomain)
            contentValues.put("amlToken", gson.toJson(amlToken))
            contentValues.put("serviceUrl", requestParamInternal.requestParam.serviceUrl)
            contentValues.put("storeUrl", requestParamInternal.storeUrl)
            try {
                tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(tokenUri)
                if (isContentProviderClientAcquired(tokenContentProviderClient)) {
                    return tokenContentProviderClient?.insert(tokenUri, contentValues)
                }
            } catch (e: RemoteException) {
                logger.error(TAG, "!@ insertion failed $e")
            } finally {
                // Runs even after the insert result has been returned, so the client is released
                // on every path.
                closeContentProviderClient(tokenContentProviderClient)
            }
        } else {
            logger.debug(TAG, "!@ provider not trusted...")
        }
        return null
    }

    /**
     * Both values must be non-empty: a store address with no auth domain for its first active user
     * yields null, not a partial StoreInfo.
     */
    fun fetchActiveStoreInfoFromApp(packageName: String, path: String): StoreInfo? {
        val storeAddress = fetchActiveStoreFromApp(packageName, path)
        if (!storeAddress.isNullOrEmpty()) {
            logger.debug(TAG, "!@ fetchActiveStoreInfoFromApp found valid store url in db ...")
            val domain = fetchAuthDomainForUser(storeAddress, packageName)
            if (!domain.isNullOrEmpty())
                return StoreInfo(storeAddress, domain)
        }
        return null
    }

    /**
     * Delegates to deleteForApp with storeUrl as the single selection argument and returns the
     * provider's deleted-row count, 0 on any failure.
     */
    fun logOutApp(packageName: String, path: String, storeUrl: String): Int {
        return deleteForApp(packageName, path, storeUrl)
    }


    /**
     * Resolves the userAuthId first, and -1 ends the lookup before any token query. Returns
     * Result.Success only for a token whose isTokenValid() is true; every other outcome, including
     * an expired token, gives null.
     */
    fun fetchDSAuthTokenFromApp(requestParamInternal: RequestParamInternal, packageName: String, path: String): Result<RequestTokenResponse>? {
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null
        val userAuthId = fetchActiveUserFromApp(packageName, requestParamInternal.storeUrl, requestParamInternal.userInfo, requestParamInternal.requestParam.authDomain)
        if (userAuthId == -1) {
            logger.debug(TAG, "!@ No user data in db...")
            return null
        }

        try {
            // The order must match the placeholders in the selection below: realm, then service,
            // then userAuthId.
            val selArgs = arrayOf(requestParamInternal.requestParam.realm, requestParamInternal.requestParam.serviceUrl, userAuthId.toString())

            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                logger.debug(TAG, "!@ Not able to acquire client...")
                return null
            }

            logger.verbose(TAG, "!@ realm ..." + requestParamInternal.requestParam.realm)
            cursor = tokenContentProviderClient?.query(uri, null, "realm=? AND service=? AND userAuthId=?", selArgs, null)


            cursor?.let {
                // Only the first matching row is read, and column 0 is decoded as the JSON of a
                // RequestTokenResponse.
                if (it.moveToFirst()) {
                    // Returns the value of the requested column as a String.
                    val dsAuthString = it.getString(0)
                    val DSAuthToken = gson.fromJson(dsAuthString, RequestTokenResponse::class.java)
                    // An expired token falls through to the final null, so the caller sees the
                    // same result as when no row exists.
                    if (DSAuthToken.isTokenValid()) {
                        logger.debug(TAG, "!@ Found valid data in db ...")
                        return Result.Success(DSAuthToken)
                    } else {
                        logger.debug(TAG, "!@ db data expired for realm " + requestParamInternal.requestParam.realm + " ")
                    }
                } else {
                    logger.debug(TAG, "!@ No data in db...")
                }
            }

        } catch (e: RemoteException) {
            logger.error(TAG, "!@ query failed for uri for $packageName $e")
            return null
        } finally {
            // Cleanup sits in finally so the cursor and client are also released on the early
            // returns inside the try.
            cursor?.close()
            closeContentProviderClient(tokenContentProviderClient)
        }

        return null
    }

    /**
     * Uses the same two-step lookup as fetchDSAuthTokenFromApp, but matches the token row by
     * scope, clientId and userAuthId. The decoded OAuthToken is returned without any validity
     * check.
     */
    fun fetchOAuthTokenFromApp(oidcRequestParamInternal: OIDCRequestParamInternal, packageName: String, path: String): OAuthToken? {
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null

        val userAuthId = fetchActiveUserFromApp(packageName, oidcRequestParamInternal.storeUrl, oidcRequestParamInternal.userInfo, oidcRequestParamInternal.authDomain)
        if (userAuthId == -1) {
            logger.debug(TAG, "!@ No user data in db...")
            return null
        }

        try {
            // The order matches the selection below: scope, then clientId, then userAuthId.
            val selArgs = arrayOf(oidcRequestParamInternal.scope, oidcRequestParamInternal.clientId, userAuthId.toString())
            var oAuthToken: OAuthToken? = null

            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                logger.debug(TAG, "!@ Not able to acquire client...")
                return null
            }

            logger.verbose(TAG, "!@ authDomain ..." + oidcRequestParamInternal.authDomain)
            cursor = tokenContentProviderClient?.query(uri, null, "scope=? AND clientId=? AND userAuthId=?", selArgs, null)

            cursor?.let {
                if (it.moveToFirst()) {
                    // Returns the value of the requested column as a String.
                    val oAuthTokenString = it.getString(0)
                    oAuthToken = gson.fromJson(oAuthTokenString, OAuthToken::class.java)
                    logger.debug(TAG, "!@ Found valid data in db ...")
                    return oAuthToken
                } else {
                    logger.debug(TAG, "!@ No data in db...")
                }
            }

        } catch (e: RemoteException) {
            logger.error(TAG, "!@ query failed for uri for $packageName $e")
            return null
        } finally {
            cursor?.close()
            closeContentProviderClient(tokenContentProviderClient)
        }

        return null
    }

    /**
     * Queries the package's provider at path for the row with isActiveStore = "1" and returns
     * column 0 of the first row as the store URL. A null or empty value, no row, no client or a
     * RemoteException all give null.
     */
    fun fetchActiveStoreFromApp(packageName: String, path: String): String? {
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null

        try {
            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                logger.debug(TAG, "!@ Not able to acquire client...")
                return null
            }

            cursor = tokenContentProviderClient?.query(uri, null, "isActiveStore=?", arrayOf("1"), null)

            cursor?.let {
                if (it.moveToFirst()) {
                    // Returns the value of the requested column as a String.
                    val storeUrl = it.getString(0)
                    if (!storeUrl.isNullOrEmpty()) {
                        logger.debug(TAG, "!@ Found valid store url in db ...")
                        return storeUrl
                    } else {
                        logger.debug(TAG, "!@ Invalid store url found in db ... ")
                    }
                } else {
                    logger.debug(TAG, "!@ No data in db...")
                }
            }

        } catch (e: RemoteException) {
            logger.error(TAG, "!@ query failed for uri for $packageName $e")
            return null
        } finally {
            cursor?.close()
            closeContentProviderClient(tokenContentProviderClient)
        }

        return null
    }

    /**
     * Returns the userAuthId of the first matching row for authDomainForStore. It returns -1 when
     * there is no client, no row or a RemoteException, or when the stored value itself is -1.
     * Without userInfo, the match is limited to active users of the active store and goes to the
     * nouserinfo path; with userInfo, it matches userId and authDomain on v1/userauthdomain.
     */
    private fun fetchActiveUserFromApp(packageName: String, storeUrl: String?, userInfo: String?, authDomainForStore: String): Int {
        var userAuthId = -1

        var tokenContentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null
        var selection: String
        var selectionArgs: Array<String?>
        val path: String

        if (userInfo.isNullOrBlank()) {
            val userAuthList = fetchUserAuthListWithStoreUrlAndActiveUserState(storeUrl, true, packageName)
            // getSelectionString receives the id count so its placeholders line up with the ids
            // appended after the domain; for ids ["4","7"], selectionArgs becomes
            // [authDomainForStore, "4", "7"].
            selection = "authDomain =? AND _id IN (" + tokenContentUtils.getSelectionString(userAuthList.size) + ")"
            selectionArgs = arrayOf<String?>(authDomainForStore) + userAuthList
            path = "v1/userauthdomain/nouserinfo"
        } else {
            selection = "userId=? AND authDomain =?"
            selectionArgs = arrayOf(userInfo, authDomainForStore)
            path = "v1/userauthdomain"
        }
        // The authority comes from the package name, while the path depends on which branch ran
        // above.
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)

        try {

            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                return userAuthId
            }
            logger.verbose(TAG, "!@ domain ..." + authDomainForStore)
            cursor = tokenContentProviderClient?.query(uri, null, selection, selectionArgs, null)

            cursor?.let {
                if (it.moveToFirst()) {
                    // Returns the value of the requested column as a int.
                    val value = it.getInt(0)
                    if (value != -1) {
                        logger.debug(TAG, "!@ Found valid data in db ...")
                        userAuthId = value
                    } else {
                        logger.debug(TAG, "!@ db data expired for authDomain $authDomainForStore ")
                    }
                } else {
                    logger.debug(TAG, "!@ No data in db...")
                }
            }

        } catch (e: RemoteException) {
            logger.error(TAG, "!@ query failed for uri for $packageName $e")
        } finally {
            cursor?.close()
            closeContentProviderClient(tokenContentProviderClient)
        }

        return userAuthId

    }

    /**
     * Inserts contentValues into the package's provider at path. The returned Uri is dropped and
     * RemoteException is only logged, so callers get no success signal.
     */
    fun postTokenToApp(packageName: String, path: String, contentValues: ContentValues) {
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null

        try {
            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (isContentProviderClientAcquired(tokenContentProviderClient)) {
                tokenContentProviderClient?.insert(uri, contentValues)
            }
        } catch (e: RemoteException) {
            logger.error(TAG, "!@ insertion failed for uri for $packageName $e")
        } finally {
            closeContentProviderClient(tokenContentProviderClient)
        }
    }

    /**
     * Updates the rows matched by selection and selectionArgs. The affected-row count is dropped
     * and RemoteException is only logged.
     */
    fun postUpdateToApp(packageName: String, path: String, contentValues: ContentValues, selection: String, selectionArgs: Array<String>?) {
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null

        try {
            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (isContentProviderClientAcquired(tokenContentProviderClient)) {
                tokenContentProviderClient?.update(uri, contentValues, selection, selectionArgs)
            }
        } catch (e: RemoteException) {
            logger.error(TAG, "!@ insertion failed for uri for $packageName $e")
        } finally {
            closeContentProviderClient(tokenContentProviderClient)
        }
    }

    /**
     * Returns the provider's deleted-row count, or 0 when no client is acquired or a
     * RemoteException occurs. A given selectionString is passed as the only selection argument
     * while the selection clause stays null, leaving its meaning to the provider; without one,
     * delete is called with no selection at all.
     */
    fun deleteForApp(packageName: String, path: String, selectionString: String? = null): Int {
        var numOfRowsDeleted = 0
        val uri = buildProviderUri(packageName, path, TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null

        try {
            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                return numOfRowsDeleted
            }
            selectionString?.let {
                numOfRowsDeleted = tokenContentProviderClient?.delete(uri, null, arrayOf(selectionString)) ?: 0
            } ?: run {
                numOfRowsDeleted = tokenContentProviderClient?.delete(uri, null, null) ?: 0
            }
        } catch (e: RemoteException) {
            logger.error(TAG, "!@ deletion failed for uri for $packageName $e")
        } finally {
            closeContentProviderClient(tokenContentProviderClient)
        }
        return numOfRowsDeleted
    }

    /**
     * Collects userAuthId values, as strings, from v1/userdetail rows matching storeUrl, the
     * requested active-user flag ("1" for true, "0" for false) and isActiveStore = "1". Returns an
     * empty list when no client is acquired or on RemoteException, so callers then see no users.
     */
    private fun fetchUserAuthListWithStoreUrlAndActiveUserState(storeUrl: String?, isActiveUserState: Boolean, packageName: String): ArrayList<String> {
        val uri = buildProviderUri(packageName, "v1/userdetail", TOKEN_AUTHORITY_FORMAT)
        var tokenContentProviderClient: ContentProviderClient? = null
        val arrayList = ArrayList<String>()

        try {

            tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)

            if (!isContentProviderClientAcquired(tokenContentProviderClient)) {
                return arrayList
            }
            val isActiveUserInt = if (isActiveUserState) "1" else "0"

            val selectionargs = arrayOf(storeUrl, isActiveUserInt, "1")
            val cursor = tokenContentProviderClient?.query(uri, arrayOf("userAuthId"),
                    "storeUrl=? AND isActiveUser=? AND isActiveStore=?", selectionargs, null)
            // use closes the cursor even when it is null or the loop throws; moveToNext from the
            // starting position visits every row in order.
            cursor.use {
                while (it != null && it.moveToNext()) {
                    val userAuthId = it.getInt(0)
                    arrayList.add("$userAuthId")
                }
            }
        } catch (e: RemoteException) {
            logger.error(TAG, "!@ query failed for uri for $packageName $e")
        } finally {
            closeContentProviderClient(tokenContentProviderClient)
        }
        return arrayList
    }

    private fun buildUri(authority: String, path: String): Uri {
        val uri = Uri.Builder()
        uri.scheme("content").authority(authority)
        uri.path(path)
        return uri.build()
    }

    /**
     * Reads the string in column "column1" of the first row at uri. Returns null for no client, an
     * empty cursor, or any exception, and logs through android.util.Log rather than the injected
     * logger.
     */
    private fun getCWASSOValue(uri: Uri): String? {
        var client: ContentProviderClient? = null
        try {
            client = context.contentResolver.acquireContentProviderClient(uri)
            if (client == null) {
                Log.w(TAG, "Failed to get ContentProviderClient for $uri")
                return null
            }

            val result = client.query(uri, null, null, null, null)
            // use closes the cursor on both returns inside the block.
            result.use {
                if (it!= null && it.moveToFirst()) {
                    val columnIndex: Int = it.getColumnIndex("column1")
                    return it.getString(columnIndex)
                }
                Log.w(TAG, "Got empty cursor for $uri")
                return null
            }
        } catch (e: RemoteException) {
            Log.e(TAG, "Received RemoteException while fetching uri: $uri", e)
        } catch (e: Exception) {
            Log.e(TAG, "Received Exception while fetching uri: $uri", e)
        } finally {
            closeContentProviderClient(client)
        }
        return null
    }

    /**
     * Serves as the null check before each provider call and logs the outcome every time.
     */
    private fun isContentProviderClientAcquired(tokenContentProviderClient: ContentProviderClient?): Boolean {
        val isAcquired = tokenContentProviderClient != null
        logger.error(TAG, "!@ ContentProviderClient acquired ? " + isAcquired)
        return isAcquired
    }

    /**
     * ContentProviderClient.close() exists only from Android N (API 24), so older releases use
     * release(). Null clients are ignored, so callers can invoke this from finally
     * unconditionally.
     */
    private fun closeContentProviderClient(tokenContentProviderClient: ContentProviderClient?) {
        if (buildUtils.isAndroidNOrLater()) {
            tokenContentProviderClient?.close()
        } else {
            tokenContentProviderClient?.release()
        }
    }

    /**
     * authorityFormat is expected to hold a single %s, which receives the package name.
     */
    private fun buildProviderUri(packageName: String, path: String, authorityFormat: String): Uri {
        val defaultAppTokenAuthority = String.format(authorityFormat, packageName)
        return buildUri(defaultAppTokenAuthority, path)
    }

    /**
     * Returns the authDomain of the v1/userauthdomain row whose _id is the first active userAuthId
     * for storeAddress. Returns null when there are no active users, no matching row, or a
     * RemoteException.
     */
    private fun fetchAuthDomainForUser(storeAddress: String, packageName: String): String? {
        var tokenContentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null
        var authDomain: String? = null
        val arrayList = fetchUserAuthListWithStoreUrlAndActiveUserState(storeAddress, true, packageName)

        if (arrayList.size > 0) {
            try {
                // Only the first id is used, even when several active users exist.
                val selectionargs = arrayOf(arrayList.get(0))
                val uri = buildProviderUri(packageName, "v1/userauthdomain", TOKEN_AUTHORITY_FORMAT)
                tokenContentProviderClient = context.contentResolver.acquireContentProviderClient(uri)
                cursor = tokenContentProviderClient?.query(uri, null, "_id =? ",
                        selectionargs, null)
                // The last matching row wins.
                cursor.use {
                    while (it != null && it.moveToNext()) {
                        authDomain = it.getString(it.getColumnIndex("authDomain"))
                    }
                }
            } catch (e: RemoteException) {
                logger.error(TAG, "!@ query failed for uri for $packageName $e")
            } finally {
                closeContentProviderClient(tokenContentProviderClient)
            }
        }
        return authDomain
    }
}
