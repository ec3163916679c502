package com.pelvaro.authmanagerlite.authtoken.di

import io.reactivex.Observable
import io.reactivex.ObservableSource
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthSecondaryTokenDataSource
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * NOTE:
 * 1) fetch challenge from dataSource
 * 2) if an error occurs, fetch challenge from dataSource again, then from local-db
 * 3) if no token is found, with local data source option then look for the token from local-db
 */
class DSAuthSecondaryTokenRepository(
    private val schedulerProvider: ISchedulerProvider,
    private val dsAuthUtils: DSAuthUtils,
    private val logger: Logger,
    private val tag: String
) {

    private val computationScheduler = schedulerProvider.computation

    fun requestTokenForAuthChallenge(
        param: RequestParamInternal,
        dataSource: IDSAuthSecondaryTokenDataSource,
        localDbSource: IDSAuthSecondaryTokenDataSource,
        fallbackOnNoResult: Boolean
    ): Observable<Result<RequestTokenResponse>> {
        return dataSource.getTokenForChallenge(param)
            .observeOn(schedulerProvider.mainThread)
            .onErrorResumeNext(UnexpectedResponseMapper)
            .onErrorResumeNext(NoDataFallback(fallbackOnNoResult, localDbSource, param))
            .onErrorResumeNext(ErrorResponseMapper)
    }

    fun requestTokenForRequestParams(
        params: TokenRequestParams,
        dataSource: IDSAuthSecondaryTokenDataSource,
        localDbSource: IDSAuthSecondaryTokenDataSource
    ): Observable<Result<RequestTokenResponse>> {

        // Identity comparison: only the shared sEmptyTokenRequestParams instance short-circuits to
        // a failure with null response and body; an equal but distinct instance still goes to the
        // network path.
        return if (params === TokenRequestParams.sEmptyTokenRequestParams)
            Observable.just(Result.FailureResponse(null, null))
        else
            requestTokenForPreviousReqParams(params, dataSource, localDbSource)
    }

    private fun requestTokenForPreviousReqParams(
        requestParams: TokenRequestParams,
        dataSource: IDSAuthSecondaryTokenDataSource,
        localDbSource: IDSAuthSecondaryTokenDataSource
    ): Observable<Result<RequestTokenResponse>> {
        // Only a POST request that does not show an auth prompt skips the db fallback and goes
        // through hint url sanitizing; every other request gets the fallback and no sanitizing.
        val sanitizePost = !requestParams.isPost || requestParams.showAuthPrompt

        var challengeObs = dataSource.resolveAuthChallengeForRequest(requestParams)
        if (sanitizePost)
            // The fallback is attached before the scheduler switch, so retries against the data
            // source and the local db are included in the same chain.
            challengeObs = challengeObs.onErrorResumeNext(DbFallback(dataSource, requestParams, localDbSource))

        challengeObs = challengeObs.subscribeOn(schedulerProvider.computation)

        return if (sanitizePost)
            ChallengeSwitch(requestParams, dataSource, localDbSource, sanitizePost).invoke(challengeObs)
        else
            SanitizingChallengeSwitch(requestParams, dataSource, localDbSource).invoke(challengeObs)
    }

    inner class DbFallback(
        private val dataSource: IDSAuthSecondaryTokenDataSource,
        private val params: TokenRequestParams,
        private val dbSource: IDSAuthSecondaryTokenDataSource
    ) :
        Function<Throwable, Observable<AuthChallenge>> {
        override fun apply(error: Throwable): Observable<AuthChallenge> {
            // The data source is asked a second time before the local db is tried, per the order
            // in the class note.
            return dataSource.resolveAuthChallengeForRequest(params) // try getting stored url
                .onErrorResumeNext(DbChallengeLoader())
                .subscribeOn(computationScheduler)
        }

        inner class DbChallengeLoader : Function<Throwable, Observable<AuthChallenge>> {
            override fun apply(dbError: Throwable): Observable<AuthChallenge> {
                return dbSource.resolveAuthChallengeForRequest(params) // try from local Storage
                    .doOnNext(ChallengeCacheWriter()) // store the locally found challenge in the data source
            }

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

    inner class ChallengeSwitch(
        private val params: TokenRequestParams,
        private val dataSource: IDSAuthSecondaryTokenDataSource,
        private val dbSource: IDSAuthSecondaryTokenDataSource,
        private val refresh: Boolean
    ) :
        Function1<Observable<AuthChallenge>, Observable<Result<RequestTokenResponse>>> {
        override fun invoke(challenge: Observable<AuthChallenge>): Observable<Result<RequestTokenResponse>> {
            return challenge.switchMap(ChallengeRetryMapper(this))
        }
    }

    inner class SanitizingChallengeSwitch(
        private val params: TokenRequestParams,
        private val dataSource: IDSAuthSecondaryTokenDataSource,
        private val dbSource: IDSAuthSecondaryTokenDataSource
    ) :
        Function1<Observable<AuthChallenge>, Observable<Result<RequestTokenResponse>>> {
        override fun invoke(challenge: Observable<AuthChallenge>): Observable<Result<RequestTokenResponse>> {
            return challenge.switchMap(HintUrlSanitizer())
        }

        inner class HintUrlSanitizer :
            Function<AuthChallenge, Observable<Result<RequestTokenResponse>>> {
            override fun apply(challenge: AuthChallenge): Observable<Result<RequestTokenResponse>> {
                // get possible token post valid challenge
                var challenge = challenge
                // Only the hint url is rewritten; challenge type, realm, nonce and opaque are
                // copied into a new AuthChallenge unchanged.
                if (dsAuthUtils.isUnsanitizedUrl(challenge.hintUrl)) {
                    logger.debug(
                        tag,
                        "!@ sanitizing service hint url " + challenge.hintUrl
                    )
                    // @formatter:off
                    challenge = AuthChallenge(
                        challenge.challengeType,
                        challenge.realm,
                        challenge.nonce,
                        challenge.opaque,
                        dsAuthUtils.sanitizeUrl(challenge.hintUrl)
                    )
                    // @formatter:on
                }
                // Both token parameters after userId are passed as null for this request.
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
                // in the "No token in db" error instead of a db lookup.
                return requestTokenForAuthChallenge(
                    request,
                    dataSource,
                    dbSource,
                    false
                )
            }
        }

    }

    class NoDataFallback(
        private val fallbackToDb: Boolean,
        private val dbSource: IDSAuthSecondaryTokenDataSource,
        private val request: RequestParamInternal
    ) :
        Function<Throwable, ObservableSource<out Result<RequestTokenResponse>>> {
        override fun apply(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
            // Only a NoDataError with fallback enabled reaches the local db; without fallback it
            // is rethrown as AMLException("No token in db"), and any other error passes through
            // unchanged.
            return if (fallbackToDb && error is NoDataError)
                dbSource.getTokenForChallenge(request)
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
     * Same mapping as UnexpectedResponseMapper, applied at the end of the chain to cover errors
     * from the db source.
     */
    object ErrorResponseMapper :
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

    object UnexpectedResponseMapper :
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
}
