/*
 * Fetches secondary auth tokens as RxJava pipelines. A challenge is first parsed from the
 * request's own challenge header; on any error, DbFallback turns to a stored challenge and then to
 * a second lookup whose result is saved by url. Each challenge is switch-mapped into
 * requestTokenForAuthChallenge, which uses the reason code to choose between reading the db
 * source, discarding stored tokens and calling the network source. NoDataFallback decides whether
 * a db miss moves on to the network, and the two response mappers turn UnexpectedResponse errors
 * into Result.FailureResponse values. Both public methods resolve their data sources from Koin on
 * each call and subscribe on the injected scheduler.
 */
package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Scheduler
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.DSAuthUtils
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenRepository
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeParser
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Holds the injected collaborators that the helper classes below read through their repository
 * reference: scheduler, logger, tag and dsAuthUtils.
 */
class DSAuthSecondaryTokenRepository : IDSAuthSecondaryTokenRepository, AMLKoinComponent {
    internal val tag = "DSAuthTokenRepository"

    /**
     * Resolved lazily from Koin on first access. Both public methods and DbFallback pass it to
     * subscribeOn, so subscription, including the header parsing inside
     * resolveChallengeFromResponse, starts on this scheduler.
     */
    internal val scheduler: Scheduler by inject(named("schedulerIO"))
    internal val logger: ILogger by inject()
    internal val dsAuthUtils: DSAuthUtils by inject()

    fun resolveAuthChallenge(dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                             networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                             tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        // Any parsing error triggers DbFallback, whether a NoDataError for a missing or invalid
        // header or an AMLException from the parser. The argument order puts the db source in
        // DbFallback's dataSource slot and the network source in its dbSource slot.
        return resolveChallengeFromResponse(tokenRequest).onErrorResumeNext(
            DbFallback(
                this,
                dbDataSourceSecondary,
                tokenRequest,
                networkDataSourceSecondary
            )
        )
    }

    /**
     *  Methods for getting a token based on challenge
     */
    fun requestTokenForAuthChallenge(requestParamInternal: RequestParamInternal,
                                         dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                                         networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource,
                                         forceRefresh: Boolean = true): Observable<Result<RequestTokenResponse>> {

        val challenge = requestParamInternal.authChallenge
        logger.debug(    tag, "  requestTokenForAuthChallenge for realm ${challenge.realm} , ${challenge.reason} ")
        // Branches on the numeric reasonCode. Code 0 reads the stored token, code 1 discards that
        // token, and codes 2 and 3 discard tokens by store URL. After a discard, forceRefresh true
        // goes to the network source and false fails with AMLException; for example, reasonCode 3
        // with forceRefresh false gives the "Discarding token family from db" error. Any other
        // code fails with UnexpectedChallengeReason.
        return when (challenge.reasonCode) {
            // look up the stored token in the db first
            0 -> dbDataSourceSecondary.getTokenForChallenge(requestParamInternal)
                .onErrorResumeNext(NoDataFallback(forceRefresh, networkDataSourceSecondary, requestParamInternal))

            1 ->  {
                logger.error(tag,"!@ discarding token...")
                dbDataSourceSecondary.discardTokenForChallenge(requestParamInternal)
                // if forceRefresh flag switch to network source observable
                if (forceRefresh)
                    networkDataSourceSecondary.getTokenForChallenge(requestParamInternal)
                else
                    Observable.error(AMLException("Discarding token from db"))

            }

            2, 3 -> {
                logger.error(tag,"!@ discarding token family...")
                // Keyed by requestParamInternal.storeURL alone, unlike the reason-1 branch, which
                // hands over the whole request.
                dbDataSourceSecondary.discardTokensForStore(requestParamInternal.storeURL)

                // if forceRefresh flag switch to network source observable
                if (forceRefresh)
                    networkDataSourceSecondary.getTokenForChallenge(requestParamInternal)
                else
                    Observable.error(AMLException("Discarding token family from db"))

            }

            else -> // unexpected challenge reason
                Observable.error(UnexpectedChallengeReason("Unexpected challenge reason ${challenge.reason}"))
        }
    }

    /**
     *  Parses the auth challenge header of the token request
     */
    fun resolveChallengeFromResponse(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
            // Observable.create defers the parse until subscription, so each subscriber parses the
            // header anew. It either emits one challenge and completes, or fails.
            return Observable.create<AuthChallenge> { emitter ->
                try {
                    // A null header string skips parsing and leaves authChallenge null, which
                    // falls into the NoDataError branch. The request url string goes to
                    // parseWithFallback along with the header.
                    val authChallenge: AuthChallenge? = tokenRequest.authChallengeHeaderString?.let {
                        AuthChallengeParser().parseWithFallback(it, tokenRequest.url.toString())
                    }
                    // A parsed but invalid challenge is treated the same as a missing one, so both
                    // reach DbFallback as NoDataError.
                    if (authChallenge != null && authChallenge.isValid) {
                        // found valid auth challenge from header
                        logger.debug(tag,"!@ Auth Challenge found from request params")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                    }
                    else {
                        logger.debug(tag,"!@ Could not find valid auth challenge from request params")
                        // not a valid auth challenge or no challenge header
                        emitter.onError(NoDataError())
                    }
                } catch (e: AMLException) {
                    // could not parse the challenge header
                    logger.error(tag, "!@ Error parsing auth challenge $e")

                    // emit the exception to observable
                    emitter.onError(e)
                }
            }
    }

    /**
     * Public API to get a token for request
     */

    override fun getTokenForRequestWithSanitizedAuthChallenge(tokenRequest: TokenRequestParams): Observable<Result<RequestTokenResponse>> {
        // The data sources are looked up from Koin by name on every call rather than held in
        // fields, so each request uses whatever instances those definitions supply at that moment.
        val networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryDbDataSourceName"))
        // secondary token support
        return SanitizingChallengeSwitch(this, tokenRequest, dbDataSourceSecondary, networkDataSourceSecondary).switchChallenges(
            resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest)
        ).onErrorResumeNext(UnexpectedResponseMapper).subscribeOn(scheduler)
    }

    /**
     * Works like the sanitizing variant but passes forceRefresh through to ChallengeSwitch and
     * maps errors with ErrorResponseMapper. Challenges from resolveAuthChallenge are
     * switch-mapped, so a later challenge replaces the token request of an earlier one.
     */
    override fun getTokenForRequest(tokenRequest: TokenRequestParams,forceRefresh:Boolean): Observable<Result<RequestTokenResponse>> {
        val networkDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: IDSAuthSecondaryTokenDataSource = get(named("secondaryDbDataSourceName"))
        logger.debug(   tag,"!@ requested token for store url ${tokenRequest.storeUrl} for resource  ${tokenRequest.url}")
        // secondary token support
        return  ChallengeSwitch(this, tokenRequest, dbDataSourceSecondary, networkDataSourceSecondary,forceRefresh).switchChallenges(
                resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest)
            ).onErrorResumeNext(ErrorResponseMapper).subscribeOn(scheduler)
    }

}

/**
 * NOTE:
 * 1) the challenge comes from the request's own 401 answer
 * 2) if there is none, the challenge stored for the url is taken from dataSource (the DB)
 * 3) then the request is sent once more (dbSource, the network) and the challenge it gets is
 *    stored in dataSource for the url
 */
internal class DbFallback(
    private val repository: DSAuthSecondaryTokenRepository,
    private val dataSource: IDSAuthSecondaryTokenDataSource,
    private val params: TokenRequestParams,
    private val dbSource: IDSAuthSecondaryTokenDataSource
) :
    Function<Throwable, Observable<AuthChallenge>> {
    /**
     * Ignores the upstream error and starts the stored-challenge lookup. If that lookup fails, for
     * any reason, DbChallengeLoader takes over.
     */
    override fun apply(error: Throwable): Observable<AuthChallenge> {
        return dataSource.resolveAuthChallengeForRequest(params) // try getting stored url
            .onErrorResumeNext(DbChallengeLoader())
            .subscribeOn(repository.scheduler)
    }

    inner class DbChallengeLoader : Function<Throwable, Observable<AuthChallenge>> {
        override fun apply(dbError: Throwable): Observable<AuthChallenge> {
            // The second lookup goes through dbSource, which resolveAuthChallenge fills with the
            // network source. Its errors are not caught here and flow on to the outer error
            // mapper.
            return dbSource.resolveAuthChallengeForRequest(params)
                .doOnNext(ChallengeCacheWriter()) // store the found challenge in the data source
        }

        /**
         * Runs as a side effect on each emitted challenge before that challenge reaches the token
         * request. It saves the challenge to dataSource under the request url as a string.
         */
        inner class ChallengeCacheWriter : Consumer<AuthChallenge> {
            override fun accept(authChallenge: AuthChallenge?) {
                // valid challenge
                val urlVal = params.url.toString()
                dataSource.saveChallengeForUrl(
                    UrlChallengeParamInternal(urlVal, authChallenge!!)
                )
            }
        }
    }
}

/**
 * Carries the request, both data sources and forceRefresh, and passes itself whole to
 * ChallengeRetryMapper.
 */
internal class ChallengeSwitch(
    val repository: DSAuthSecondaryTokenRepository,
    val requestTokenRequest: TokenRequestParams,
    val dbDataSource: IDSAuthSecondaryTokenDataSource,
    val networkDataSource: IDSAuthSecondaryTokenDataSource,
    val forceRefresh: Boolean
) {
    fun switchChallenges(challenge: Observable<AuthChallenge>): Observable<Result<RequestTokenResponse>> {
        return challenge.switchMap(ChallengeRetryMapper(this))
    }
}

internal class SanitizingChallengeSwitch(
    private val repository: DSAuthSecondaryTokenRepository,
    private val params: TokenRequestParams,
    private val dbSource: IDSAuthSecondaryTokenDataSource,
    private val dataSource: IDSAuthSecondaryTokenDataSource
) {
    /**
     * switchMap disposes the token request of a previous challenge when a new one arrives, so only
     * the latest challenge's result is emitted.
     */
    fun switchChallenges(challenge: Observable<AuthChallenge>): Observable<Result<RequestTokenResponse>> {
        return challenge.switchMap(HintUrlSanitizer())
    }

    inner class HintUrlSanitizer :
        Function<AuthChallenge, Observable<Result<RequestTokenResponse>>> {
        override fun apply(challenge: AuthChallenge): Observable<Result<RequestTokenResponse>> {
            // get possible token post valid challenge
            var challenge = challenge
            // Only the hint url is rewritten; realm, token template, reason and token service
            // are copied into a new AuthChallenge unchanged.
            if (repository.dsAuthUtils.isUnsanitizedUrl(challenge.hintUrl)) {
                repository.logger.debug(
                    repository.tag,
                    "!@ sanitizing service hint url " + challenge.hintUrl
                )
                // @formatter:off
                challenge = AuthChallenge(
                    challenge.realm,
                    challenge.reqTokenTemplate,
                    challenge.reason,
                    challenge.serviceUrl,
                    repository.dsAuthUtils.sanitizeUrl(challenge.hintUrl)
                )
                // @formatter:on
            }
            // Combines the caller's url, storeUrl, userId and showAuthPrompt with the possibly
            // rewritten challenge. The two null arguments are left unset on this path.
            val request =
                RequestParamInternal(
                    params.url,
                    params.storeUrl,
                    challenge,
                    params.userId,
                    null,
                    null,
                    params.showAuthPrompt
                )

            // Fallback is passed as false, so a sanitized challenge that finds no token ends
            // in the "No token in db" error instead of a network lookup.
            return repository.requestTokenForAuthChallenge(
                request,
                dbSource,
                dataSource,
                false
            )
        }
    }
}

/**
 * Used by the reasonCode 0 branch, where fallback is the forceRefresh flag. On the sanitizing path
 * that flag is always false.
 */
internal class NoDataFallback(
    private val fallback: Boolean,
    private val fallbackSource: IDSAuthSecondaryTokenDataSource,
    private val request: RequestParamInternal
) :
    Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    override fun apply(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        // Only a NoDataError with fallback enabled reaches the fallback source; without fallback
        // it is rethrown as AMLException("No token in db"), and any other error passes through
        // unchanged.
        return if (fallback && error is NoDataError)
            fallbackSource.getTokenForChallenge(request)
        else
            Observable.error(
                if (error is NoDataError)
                    AMLException("No token in db")
                else
                    error
            )
    }
}

/**
 * Recovers an UnexpectedResponse as a single FailureResponse value carrying its response,
 * responseBody and errorBody, so the subscriber gets a normal emission instead of an error. Every
 * other throwable is passed on unchanged.
 */
internal object ErrorResponseMapper :
    Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    override fun apply(throwable: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        return if (throwable is UnexpectedResponse) {
            Observable.just(
                Result.FailureResponse(
                    throwable.response,
                    throwable.responseBody,
                    throwable.errorBody
                )
            )
        } else Observable.error(throwable)
    }
}

/**
 * Maps errors the same way as ErrorResponseMapper and serves the sanitizing entry point,
 * getTokenForRequestWithSanitizedAuthChallenge.
 */
internal object UnexpectedResponseMapper :
    Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
    override fun apply(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
        return if (error is UnexpectedResponse) {
            Observable.just(
                Result.FailureResponse(
                    error.response, error.responseBody,
                    error.errorBody
                )
            )
        } else {
            Observable.error(error)
        }
    }
}
