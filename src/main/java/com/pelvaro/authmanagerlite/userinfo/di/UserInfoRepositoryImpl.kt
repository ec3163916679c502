/*
 * Keeps the active store URL, store info and SSO tokens for the user-info layer. Reads try a
 * database data source first and fall back to an IPC data source on error. setSsoTokens parses a
 * JSON token bundle with Gson, then its embedded challenge and primary token, and saves the
 * primary token through the primary-token repository. Only when that succeeds and an OAuth token
 * string is present is the OAuth token also parsed and saved. Parse failures are logged and turned
 * into false or a silent return instead of being thrown.
 */
package com.pelvaro.authmanagerlite.userinfo.di

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthPrimaryTokenRepository
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDataSource
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoRepository
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Single
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.MalformedURLException
import java.net.URL

internal class UserInfoRepositoryImpl : AMLKoinComponent, UserInfoRepository {

    private val tag = "UserInfoRepository"
    /**
     * The two data sources share one type and differ only by Koin qualifier; every write in this
     * class goes to the database one.
     */
    private val dbDataSource: UserInfoDataSource by inject(qualifier = named("userInfoDbDataSourceName"))
    private val ipcDataSource: UserInfoDataSource by inject(qualifier = named("userInfoIpcDataSourceName"))
    private val gson: Gson by inject()
    private val dsAuthPrimaryTokenRepository: IDSAuthPrimaryTokenRepository by inject()
    private val oAuthTokenRepository: OAuthTokenRepository by inject()
    /**
     * Resolved lazily from the Koin root scope, so it is created on first log call.
     */
    private val logger : ILogger by lazy(LoggerResolver(getKoin().rootScope, null, null))

    override fun setActiveStoreUrl(url: String) {
        dbDataSource.setActiveStoreUrl(url)
    }

    override fun getActiveStoreUrl(): Single<String?> {
        return fetchActiveStoreUrl()
    }

    // Falls back to the IPC data source when the database lookup fails.
    override fun getActiveStoreInfo(): Single<StoreInfo?> {
        return dbDataSource.getActiveStoreInfo().onErrorResumeNext { ipcDataSource.getActiveStoreInfo() }
    }

    override fun getActiveStoreInfoFromCwa(): StoreInfo? {
        return ipcDataSource.getActiveStoreInfoFromCwa()
    }

    override fun setSsoTokens(ssoTokensString: String): Boolean {
        val tokens: SSOTokens?
        try {
            tokens = gson.fromJson(ssoTokensString, SSOTokens::class.java)
        } catch (e: JsonSyntaxException) {
            logger.error(tag, "!@ jsonSyntaxException while parsing ssoTokens")
            return false
        }

        // A null parse result counts as failure, so the method returns false without touching any
        // repository.
        return tokens?.let { saveTokensFromSso(it) } ?: false
    }

    override fun getSsoTokens(storeUrl: String): String? {
        return dbDataSource.getSsoTokens(storeUrl)
    }

    fun fetchActiveStoreUrl(): Single<String?> {
        // A database error falls through to IPC and then to an empty string, so when both sources
        // fail callers receive "" instead of an error.
        return dbDataSource.getActiveStoreUrl().onErrorResumeNext { fetchStoreUrlFromIpc() }
    }

    // An IPC failure yields an empty store URL instead of an error.
    fun fetchStoreUrlFromIpc(): Single<String?> {
        return ipcDataSource.getActiveStoreUrl().onErrorResumeNext { Single.just("") }
    }

    private fun saveTokensFromSso(tokens: SSOTokens): Boolean {
        val authChallenge: AuthChallenge?
        try {
            authChallenge = gson.fromJson(tokens.challenge, AuthChallenge::class.java)
        } catch (e: JsonSyntaxException) {
            logger.error(tag, "!@ jsonSyntaxException while parsing authChallenge")
            return false
        }

        // Parsing and saving the primary token must succeed before the OAuth token is considered
        // at all.
        val isPrimaryTokenParsed = authChallenge?.let {
            parsePrimaryToken(it, tokens)
        } ?: false

        if (isPrimaryTokenParsed) {
            // An empty OAuth token string skips the OAuth step entirely rather than being treated
            // as a parse error.
            if (tokens.oauthToken.isNotEmpty()) {
                parseOAuthToken(tokens)
            }
        }

        // The result reflects only the primary token; a failed OAuth parse still leaves this true.
        return isPrimaryTokenParsed
    }

    private fun parsePrimaryToken(authChallenge: AuthChallenge, tokens: SSOTokens): Boolean {
        val requestParamInternal: RequestParamInternal
        try {
            // The URL constructor throws for a service URL that cannot be parsed, such as one
            // without a protocol; the request is built as a PRIMARY token with the fifth argument
            // left null.
            requestParamInternal = RequestParamInternal(URL(tokens.serviceUrl), tokens.storeUrl, authChallenge, tokens.userId, null, TokenType.PRIMARY)
        } catch (e: MalformedURLException) {
            logger.error(tag, "!@ malformedUrlException while parsing ssoTokens for serviceUrl")
            return false
        }

        val requestTokenResponse : RequestTokenResponse?
        try {
            requestTokenResponse = gson.fromJson(tokens.primaryToken, RequestTokenResponse::class.java)
        } catch (e: JsonSyntaxException) {
            logger.error(tag, "!@ jsonSyntaxException while parsing primary token")
            return false
        }

        // A null parsed response yields false, and no save happens.
        return requestTokenResponse?.let {
            savePrimaryToken(requestParamInternal, requestTokenResponse)
        } ?: false
    }

    /**
     * Returns true whenever saveTokenForChallenge returns normally; any exception it throws
     * propagates to setSsoTokens, which does not catch it.
     */
    private fun savePrimaryToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) : Boolean {
        logger.info(tag, "Saving primary token from SSOTokensString")
        dsAuthPrimaryTokenRepository.saveTokenForChallenge(requestParamInternal, requestTokenResponse)
        return true
    }

    private fun parseOAuthToken(tokens: SSOTokens) {
        val oAuthToken: OAuthToken?
        try {
            oAuthToken = gson.fromJson(tokens.oauthToken, OAuthToken::class.java)
        } catch (e: JsonSyntaxException) {
            logger.error(tag, "!@ jsonSyntaxException while parsing oAuth token")
            // This failure is only logged: the primary token is already saved and setSsoTokens
            // still returns true.
            return
        }

        oAuthToken?.let {
            saveOAuthToken(oAuthToken, tokens)
        }
    }

    private fun saveOAuthToken(oAuthToken: OAuthToken, tokens: SSOTokens) {
        // Pairs the identity and client fields carried in the SSO bundle with the parsed token, so
        // the stored OAuth entry is keyed by the same user and store as the primary token.
        val oIDCDbDataParams = OIDCDbDataParams(
                tokens.userId,
                tokens.storeUrl,
                tokens.authDomain,
                tokens.clientId,
                tokens.scope,
                oAuthToken
        )
        logger.info(tag, "Saving oAuth token from SSOTokensString")
        oAuthTokenRepository.saveOAuthToken(oIDCDbDataParams)
    }
}
