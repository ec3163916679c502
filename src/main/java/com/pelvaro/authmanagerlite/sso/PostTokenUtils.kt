package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.google.gson.Gson

internal class PostTokenUtils : AMLKoinComponent {
    private val gson by lazy {
        getKoin().get<Gson>()
    }

    /*
     * Fetch content value object containing DS token related data from array of parameters.
     * @params array containing DS token related data in sequential order.
     */
    fun getContentValuesFromDSAuthArray(params: Array<String?>?): ContentValues? {
        // The array must hold at least 14 entries (index 13 is read), or
        // ArrayIndexOutOfBoundsException is thrown. The layout matches getDSAuthTokenArray: 0
        // authDomain, 1 realm, 2 service, 3 challenge JSON, 4 response JSON, 5 userId, 6
        // oldAuthDomain, 7 tokenType, 8 storeUrl, 9-10 active flags, 11-13 extras.
        params?.let {
            ContentValues().apply {
                put("service", params[2])
                put("storeUrl", params[8])
                put("isActiveUser", params[9])
                put("isActiveStore", params[10])
                put("userId", params[5])
                put("oldAuthDomain", params[6])
                put("authDomain", params[0])
                put("realm", params[1])
                put("challenge", params[3])
                put("data", params[4])
                put("tokenType", params[7])
                put("extra1", params[11])
                put("extra2", params[12])
                put("extra3", params[13])
                // This return leaves the whole function, so the null return below is reached only
                // when params is null.
                return this
            }
        }
        return null
    }

    /**
     * A single "1" element, read at index 0 by getContentValuesFromUpdateActiveStoreArray to mark
     * the store active.
     */
    fun getUpdateActiveStoreArray(): Array<String?> {
        return arrayOf("1")
    }

    /*
     * Fetch array of oauth token details from model of oidc token
     * @params model of oauth tokens
     */
    fun getOAuthTokenArray(oidcDbParam: OIDCDbDataParams): Array<String?> {
        // The token data is stored as one JSON string in the "data" column.
        val dataString = gson.toJson(oidcDbParam.data)

        // Nine slots are needed because getContentValuesFromOAuthArray reads up to index 8. Slot 8
        // (extra1) is never set, so it stays null.
        val sBundlearray = arrayOfNulls<String>(
            9
        )
        sBundlearray[0] = oidcDbParam.userId
        sBundlearray[1] = oidcDbParam.clientId
        sBundlearray[2] = oidcDbParam.scope
        sBundlearray[3] = oidcDbParam.authDomain
        sBundlearray[4] = dataString
        sBundlearray[5] = oidcDbParam.storeUrl
        // Slots 6 and 7 become isActiveUser and isActiveStore, so a newly saved OAuth token always
        // marks its user and store active.
        sBundlearray[7] = "1"
        sBundlearray[6] = "1"
        return sBundlearray
    }

    /**
     * A single-element array for a selection with one placeholder, matched against the store URL.
     */
    fun getSelectionArgsFromUpdateActiveStore(url: String): Array<String>? {
        return arrayOf(url)
    }

    /*
     * Fetch array of DS token details from model of token response
     * @params userId, current auth challenge, old auth challenge, token response model, token type, store url
     */
    fun getDSAuthTokenArray(
        userId: String, authChallenge: AuthChallenge,
        oldChallenge: AuthChallenge?, requestTokenResponse: RequestTokenResponse,
        tokenType: TokenType, storeUrl: String
    ): Array<String?> {
        val resJson = gson.toJson(requestTokenResponse)

        val challengeJson = gson.toJson(authChallenge)

        // Fourteen slots match the indices read by getContentValuesFromDSAuthArray. Slots 11-13
        // (extra1-3) are never filled, so they are written as null.
        val sBundlearray = arrayOfNulls<String>(
            14
        )
        // if old auth domain is available set old auth domain
        if (oldChallenge != null && oldChallenge.authDomain.isNotEmpty()) {
            sBundlearray[6] = oldChallenge.authDomain
        } else {
            sBundlearray[6] = ""
        }
        sBundlearray[0] = authChallenge.authDomain
        sBundlearray[1] = authChallenge.realm
        sBundlearray[5] = userId
        sBundlearray[2] = authChallenge.service
        sBundlearray[3] = challengeJson
        sBundlearray[4] = resJson
        sBundlearray[7] = tokenType.value
        sBundlearray[8] = storeUrl
        // Slots 9 and 10 become isActiveUser and isActiveStore, both set to "1".
        sBundlearray[9] = "1"
        sBundlearray[10] = "1"
        return sBundlearray
    }

    /*
     * Fetch content value object consisting of oauth tokens from array of parameters
     * @params array of parameters containing oauth token information in sequential order
     */
    fun getContentValuesFromOAuthArray(oauthPostTokens: Array<String?>?): ContentValues? {
        // At least 9 entries are required (index 8 is read). The layout matches getOAuthTokenArray:
        // 0 userId, 1 clientId, 2 scope, 3 authDomain, 4 data JSON, 5 storeUrl, 6-7 active flags,
        // 8 extra1.
        oauthPostTokens?.let {
            ContentValues().apply {
                put("userId", oauthPostTokens[0])
                put("storeUrl", oauthPostTokens[5])
                put("isActiveUser", oauthPostTokens[6])
                put("isActiveStore", oauthPostTokens[7])
                put("authDomain", oauthPostTokens[3])
                put("clientId", oauthPostTokens[1])
                put("scope", oauthPostTokens[2])
                put("data", oauthPostTokens[4])
                put("extra1", oauthPostTokens[8])
                return this
            }
        }
        return null
    }

    /*
     * Fetch content value object consisting of post user info from array of parameters
     * @params array of post user info containing information in sequential order
     */
    fun getContentValuesFromUserInfoArray(postUserInfoTokens: Array<String?>?): ContentValues? {
        // At least 10 entries are required, in this order: userId, storeUrl, displayName,
        // authDomain, oldAuthDomain, isActiveUser, isActiveStore, extra1-3. A shorter array
        // throws.
        postUserInfoTokens?.let {
            ContentValues().apply {
                put("userId", postUserInfoTokens[0])
                put("storeUrl", postUserInfoTokens[1])
                put("displayName", postUserInfoTokens[2])
                put("authDomain", postUserInfoTokens[3])
                put("oldAuthDomain", postUserInfoTokens[4])
                put("isActiveUser", postUserInfoTokens[5])
                put("isActiveStore", postUserInfoTokens[6])
                put("extra1", postUserInfoTokens[7])
                put("extra2", postUserInfoTokens[8])
                put("extra3", postUserInfoTokens[9])
                return this
            }
        }
        return null
    }

    /*
     * Fetch content value object of store active state from array of parameters
     * @params array of post store active state containing information
     */
    fun getContentValuesFromUpdateActiveStoreArray(oidcParams: Array<String?>?): ContentValues? {
        // Only index 0 is read; an empty array throws.
        oidcParams?.let {
            ContentValues().apply {
                put("isActiveStore", oidcParams[0])
                return this
            }
        }
        return null
    }
}
