/*
 * Stores and looks up secondary tokens and URL-to-auth-challenge mappings through
 * TokenContentProvider's content URIs. Tokens are keyed by the user auth id from the user info
 * helper, plus the challenge's service and realm. Lookups are wrapped in Observable.create, so
 * each subscription runs the query again. Misses, invalid challenges and expired tokens come back
 * as NoDataError instead of an empty stream. Challenge resolution tries an exact serviceUrl match
 * first and, when the request allows it, falls back to a LIKE prefix match; token lookups also
 * send obtained or not-obtained events to the client dependency.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDestroyTokensUtils
import com.pelvaro.authmanagerlite.common.TokenContentUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.net.MalformedURLException
import java.net.URL
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Every dependency is injected lazily through Koin and resolved on first access; the class is open
 * so the two notify hooks can be overridden.
 */
open class SecondaryTokenDbDataSource : AMLKoinComponent,
    IDSAuthSecondaryTokenDataSource {
    private val tag = "DSAuthDBDataSource"
    private val context by inject<Context>()
    private val gson by inject<Gson>()
    private val logger by inject<ILogger>()
    private val destroyTokensUtils by inject<IDestroyTokensUtils>()
    /**
     * The named qualifier picks a specific UserInfoDbOperationHelper binding, and both token
     * lookup and discard go through it.
     */
    private val userInfoDbOperationHelper by inject<UserInfoDbOperationHelper>((named("userInfoDBHelperName")))
    private val tokenContentUtils by inject<TokenContentUtils>()
    /**
     * Protected so subclasses that override notifyTokenObtained or notifyTokenNotObtained can send
     * their own events.
     */
    protected val amlClientDependency by inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))

    /**
     * Gets the cached token for the request's auth challenge from the database.
     * @param requestParamsInternal
     * @return Observable on success it emits the stored token response from local datastore else emits NoDataError
     */
    override fun getTokenForChallenge(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        // Anything thrown inside this block, for example a Gson parse error on the stored data,
        // reaches the subscriber through onError as that exception, not as NoDataError.
        return Observable.create<Result<RequestTokenResponse>> { emitter ->
            val authChallenge = requestParamsInternal.authChallenge
            // A result of -1 means no user row matched this userId, authDomain and storeUrl, so no
            // token query is run at all.
            val userAuthId = userInfoDbOperationHelper
                .getUserAuthId(
                    requestParamsInternal.userId,
                    authChallenge.authDomain,
                    requestParamsInternal.storeUrl
                )
            if (userAuthId != -1) {
                val projection = arrayOf("tokenType", "data")
                // Uses the same three-column match as discardTokenForChallenge, so an expired
                // token found here is exactly the row that gets deleted below.
                val selection = "userAuthId=? AND service=? AND realm=?"
                val selectionArgs = arrayOf(
                    userAuthId.toString(),
                    authChallenge.service,
                    authChallenge.realm
                )
                var cursor: Cursor? = null
                try {
                    cursor = context.contentResolver.query(
                        TokenContentProvider.TOKENS_URI, projection, selection,
                        selectionArgs, null
                    )

                    // Only the first matching row is read; an empty cursor makes moveToFirst
                    // return false and takes the no-token branch.
                    if (cursor != null && cursor.moveToFirst()) {
                        // If a token row was found
                        val tokenType = cursor.getString(0)
                        val data = cursor.getString(1)
                        val requestTokenResponse = gson.fromJson(data, RequestTokenResponse::class.java)
                        if (requestTokenResponse.isTokenValid()) {
                            logger.info(tag, "!@ Found valid token in db ...")
                            emitter.onNext(Result.Success(requestTokenResponse))
                            // The event is sent after the token is emitted and before completion,
                            // so subscribers see the value before the event fires.
                            notifyTokenObtained()
                            emitter.onComplete()

                        } else {
                            logger.info(
                                tag,
                                "!@ db token expired, invalidating cache for key "
                                        + authChallenge.realm + "."
                            )
                            // Only rows whose stored tokenType equals the PRIMARY value are passed
                            // to destroyTokensUtils; the row is deleted whatever its type.
                            if (TokenType.PRIMARY.value == tokenType) {
                                destroyTokensUtils.destroyToken(requestTokenResponse)
                            }
                            // This resolves the user auth id again and deletes every row matching
                            // the same userAuthId, service and realm before the error is emitted.
                            discardTokenForChallenge(requestParamsInternal)
                            notifyTokenNotObtained()
                            emitter.onError(NoDataError())
                        }
                    } else {
                        logger.info(tag, "!@ No token in db...")
                        notifyTokenNotObtained()
                        emitter.onError(NoDataError())
                    }
                } finally {
                    // Runs on every exit, including exceptions thrown by the query or by parsing,
                    // so the cursor is always released.
                    cursor?.close()
                }
            } else {
                logger.info(tag, "!@ No user associated in db...")
                notifyTokenNotObtained()
                emitter.onError(NoDataError())
            }
        }
    }

    /**
     * Open hook, called on every failed token lookup; a subclass can replace the event sent.
     */
    open fun notifyTokenNotObtained() {
        val eventRemoteNotification = EventConstant.SECONDARY_TOKEN_NOT_OBTAINED
        amlClientDependency.onEvent(eventRemoteNotification)
    }

    /**
     * Fallback lookup used by resolveAuthChallengeForRequest. It emits NoDataError for a URL
     * without a query, a malformed URL, a missing row or an unparsable or invalid challenge.
     */
    private fun queryChallengeByLikelyUrl(url: String): Observable<AuthChallenge> {
        logger.debug(tag, "Inside resolveAuthChallengeForUrlUsingLikelyApproach, Url : $url")
        val source = Observable.create<AuthChallenge> { emitter ->
            var cursor: Cursor? = null
            try {
                val parsedURL = URL(url)

                if (parsedURL.query == null) {
                    logger.info(
                        tag,
                        "!@Returning NoDataError() from resolveAuthChallenge with likely approach as query NULL for  Url : $url"
                    )
                    emitter.onError(NoDataError())
                    return@create
                }

                val hostName = parsedURL.authority
                val protocol = parsedURL.protocol
                val path = parsedURL.path
                var urlPatternToMatch = protocol + "://" + hostName
                if (path != null) {
                    urlPatternToMatch = urlPatternToMatch + path
                }
                // A backslash is declared as the LIKE escape character, so the escaped wildcards
                // in the argument are matched literally.
                val selection = "serviceUrl LIKE ? ESCAPE '\\' "
                cursor = context.contentResolver.query(
                    TokenContentProvider.URL_CHALLENGE_URI, null, selection,
                    arrayOf(urlPatternToMatch.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"),
                    "_id DESC"
                )

                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        // If a stored auth challenge was found
                        val jsonString = cursor.getString(0)

                        val authChallenge = gson.fromJson(jsonString, AuthChallenge::class.java)
                        // A null result or an invalid challenge is thrown here so that it goes to
                        // the same NoDataError path as a parse failure.
                        if (authChallenge == null || !authChallenge.isValid) throw AuthChallengeException("Stored challenge not valid")

                        logger.info(tag, "!@Auth Challenge found in db using likely approach")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                        // Returns early after completing; the outer finally still closes the
                        // cursor.
                        return@create

                    } catch (exceptionInParsingAuthChallengeJson: JsonSyntaxException) {
                        logger.warn(tag, "!@ Parsing authchallenge from db failed using likely approach")
                        emitter.onError(NoDataError())

                    } catch (exceptionInParsingAuthChallengeJson: AuthChallengeException) {
                        logger.warn(tag, "!@ Auth challenge not valid using likely approach")
                        emitter.onError(NoDataError())
                    }

                } else {
                    logger.info(tag, "!@ Auth Challenge not found in db using likely approach")
                    emitter.onError(NoDataError())
                }
            } catch (malformedURLException: MalformedURLException) {
                logger.info(tag, "!@ Got MalformedURLException while making URL")
                emitter.onError(NoDataError())
            } finally {
                cursor?.close()
            }
        }
        return source
    }

    /**
     * Obtains auth challenge for service url from database.
     * @param serviceUrl
     * @return Observable on success emits AuthChallenge else emits NoDataError on failure.
     */
    override fun resolveAuthChallengeForUrl(serviceUrl: String): Observable<AuthChallenge> {
        // The match is exact string equality, so a URL that differs only by its query or a
        // trailing slash misses here and depends on the likely fallback.
        val selectionArgs = arrayOf(serviceUrl)
        val selection = "serviceUrl = ? "
        return Observable.create<AuthChallenge> { emitter ->
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(TokenContentProvider.URL_CHALLENGE_URI, null, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        // If a auth challenge was found
                        val jsonString = cursor.getString(0)
                        val authChallenge = gson.fromJson(jsonString, AuthChallenge::class.java)
                        if (authChallenge == null || !authChallenge.isValid) throw AuthChallengeException("Stored challenge not valid")
                        logger.info(tag, "!@ Auth Challenge found in db")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()

                    } catch (exceptionInParsingAuthChallengeJson: JsonSyntaxException) {
                        logger.warn(tag, "!@ Parsing authchallenge from db failed")
                        emitter.onError(NoDataError())
                    } catch (e: AuthChallengeException) {
                        logger.warn(tag, "!@ Auth challenge not valid")
                        emitter.onError(NoDataError())
                    }

                } else {
                    logger.info(tag, "!@ Auth Challenge not found in db")
                    emitter.onError(NoDataError())
                }

            } finally {
                cursor?.close()
            }
        }
    }

    override fun resolveAuthChallengeForRequest(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        val serviceUrl = tokenRequest.url.toString()
        val queryByAuthChallenge = resolveAuthChallengeForUrl(serviceUrl)
        // Only a NoDataError on a request with useLikelyToken set triggers the prefix lookup; any
        // other error is passed on unchanged.
        return queryByAuthChallenge.onErrorResumeNext(Function<Throwable, Observable<AuthChallenge>> { throwable ->
            if (throwable is NoDataError && tokenRequest.useLikelyToken) {
                queryChallengeByLikelyUrl(serviceUrl)
            } else {
                Observable.error<AuthChallenge>(throwable)
            }
        })
    }

    /**
     * The inserted row carries userId, authDomain and storeUrl rather than a userAuthId column; it
     * is inserted directly, with no earlier delete in this method.
     */
    override fun saveTokenForChallenge(
        requestParamsInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        val contentValues = ContentValues()
        val tokenJson = gson.toJson(requestTokenResponse)

        // Save authchallenge with token response
        val authChallenge = requestParamsInternal.authChallenge
        val authChallengeJson = gson.toJson(authChallenge)
        contentValues.put("userId", requestParamsInternal.userId)
        contentValues.put("authDomain", authChallenge.authDomain)
        contentValues.put("storeUrl", requestParamsInternal.storeUrl)
        // Both active flags are stored as the string "1".
        contentValues.put("isActiveUser", "1")
        contentValues.put("isActiveStore", "1")

        contentValues.put("service", authChallenge.service)
        val oldChallenge = requestParamsInternal.oldAuthChallenge
        // When there is no old challenge, the oldAuthDomain column is put as null.
        contentValues.put("oldAuthDomain", oldChallenge?.authDomain)

        contentValues.put("tokenType", requestParamsInternal.tokenType.value)
        contentValues.put("realm", authChallenge.realm)
        contentValues.put("challenge", authChallengeJson)
        contentValues.put("data", tokenJson)

        val uri = context.contentResolver.insert(TokenContentProvider.TOKENS_URI, contentValues)
        // The insert result is force-unwrapped, so a null URI from the provider throws
        // NullPointerException here after the insert call.
        val segment = uri!!.lastPathSegment
        logger.info(tag, "!@ saved token for " + authChallenge.realm + " path " + segment + " ")
    }

    /**
     * Saves authentication challenge locally for a service URL.
     * @param urlChallengeParamInternal
     */
    override fun saveChallengeForUrl(urlChallengeParamInternal: UrlChallengeParamInternal) {
        val contentValues = ContentValues()
        contentValues.put("serviceUrl", urlChallengeParamInternal.serviceUrl)
        contentValues.put("challenge", gson.toJson(urlChallengeParamInternal.challenge))
        // Unlike saveTokenForChallenge, this path tolerates a null resolver or URI, and the log
        // then shows a null segment.
        val uri = context.contentResolver?.insert(TokenContentProvider.URL_CHALLENGE_URI, contentValues)
        val segment = uri?.lastPathSegment
        logger.info(tag, "!@ saved authChallenge, path $segment ")
    }

    /**
     * Removes the user token from the database.
     * @param requestParamsInternal
     */
    override fun discardTokenForChallenge(requestParamsInternal: RequestParamInternal) {
        val authChallenge = requestParamsInternal.authChallenge
        val userAuthId = userInfoDbOperationHelper
            .getUserAuthId(
                requestParamsInternal.userId,
                authChallenge.authDomain,
                requestParamsInternal.storeUrl
            )

        // Stays 0 when no user matched, so the log reports zero deleted rows and no delete is
        // issued.
        var deletedRows = 0
        if (userAuthId != -1) {
            val whereClause = "userAuthId=? AND service=? AND realm=?"
            val whereArgs = arrayOf(
                userAuthId.toString(),
                authChallenge.service,
                authChallenge.realm
            )
            // delete returns the number of rows removed, which is only used for logging.
            deletedRows = context.contentResolver.delete(
                TokenContentProvider.TOKENS_URI, whereClause,
                whereArgs
            )
        }
        logger.info(
            tag,
            "!@ discarded token for " + authChallenge.realm + " deleted rows " + deletedRows + " "
        )
    }

    /**
     * Discards tokens associated with a particular store
     */
    override fun discardTokensForStore(storeUrl: String) {
        val contentUri = TokenContentProvider.TOKENS_URI

        // Get all user auth ids for the given store url
        val userIds = userInfoDbOperationHelper.getUserAuthIdsForStore(storeUrl)

        // One argument is passed per id, so the string from getSelectionString must have exactly
        // userIds.size placeholders; it is built even when the list is empty but only used when it
        // is not.
        val selection = "userAuthId IN (" + tokenContentUtils.getSelectionString(userIds.size) + ")"
        val selectionArgs = userIds.toTypedArray()
        // With no user auth ids for the store, nothing is deleted and only a log line is written.
        if (userIds.size > 0) {
            val deletedRow = context.contentResolver.delete(contentUri, selection, selectionArgs)
            logger.info(
                tag,
                "!@ discarded tokens for " + storeUrl + " deleted rows " + deletedRow
                        + " "
            )
        } else {
            logger.info(tag, "!@ no valid entry found for  $storeUrl")
        }
    }

    /**
     * Open hook, called only after a valid stored token has been emitted.
     */
    open fun notifyTokenObtained() {
        amlClientDependency.onEvent(EventConstant.SECONDARY_TOKEN_OBTAINED)
    }
}
