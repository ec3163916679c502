/*
 * Builds a token record from a TokenData and inserts it through the app's own token content
 * provider, and hands store token removal to AuthSDK.offlineLogout. addPrimaryTokenForStore calls
 * buildTokenValues, which serialises a RequestTokenResponse to JSON with Gson and stores it
 * alongside store, realm, service and auth-domain columns. TimestampParser turns the expiry string
 * into epoch milliseconds for that response.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.pelvaro.auth.impl.TokenData
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.sdk.auth.api.AuthSDK
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.TimeZone

class PrimaryTokenDataSource : TokenDataSource {
    private val logTag = "AMLPrimaryDataSource"
    private val authorityFormat = "%s.tokenprovider"
    private val context: Context = CitrixApplication.getApplication()
    private val gson = Gson()

    /**
     * Parses UTC timestamps written with milliseconds and a literal Z into epoch milliseconds. A
     * null or blank input gives -1, while a non-blank string that does not fit the pattern makes
     * SimpleDateFormat.parse throw ParseException.
     */
    class TimestampParser {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        fun parseTimeMillis(timestamp: String?): Long {
            if (timestamp.isNullOrBlank()) {
                return -1
            }

            return dateFormat.parse(timestamp).time
        }
    }

    /**
     * Returns the third dot-separated part only when the realm has exactly four parts, so
     * "a.b.c.d" gives "c". Any other shape gives an empty string.
     */
    private fun extractAuthDomain(realm: String) : String {
        val realmSplit = realm.split(".")
        if (realmSplit.size == 4) {
            return realmSplit[2]
        }
        return ""
    }

    private fun buildTokenValues(storeUrl: String, tokenData: TokenData) : ContentValues {
        val values = ContentValues()

        // A missing issue or expiry date becomes an empty string and a missing lifespan becomes
        // "-1". An empty expiry then parses to -1 milliseconds.
        val expiryDate = tokenData.value.expiryDate ?: ""
        val timestampParser = TimestampParser()
        val responseData = RequestTokenResponse(
                tokenData.tokenServiceUrl.canonicalUrlStr,
                tokenData.value.issueDate ?: "",
                expiryDate,
                tokenData.value.lifeSpan ?: "-1",
                tokenData.value.value,
                timestampParser.parseTimeMillis(expiryDate),
                tokenData.value.webLogOffUrl
        )

        val encodedToken = gson.toJson(responseData)

        values.put("storeUrl", storeUrl)
        values.put("realm", tokenData.protScopeKey)
        values.put("service", tokenData.tokenServiceUrl.canonicalUrlStr)
        values.put("authDomain", extractAuthDomain(tokenData.protScopeKey))
        // These flags are fixed: token type 0, and the record is marked as both the active store
        // and the active user.
        values.put("tokenType", "0")
        values.put("isActiveStore", "1")
        values.put("isActiveUser", "1")
        values.put("data", encodedToken)

        return values
    }

    override fun removeTokensForStore(storeUrl: String) {
        AppLog.debug(logTag, "!@ called removeTokensForStore $storeUrl")

        AuthSDK.offlineLogout(storeUrl)
    }

    fun addPrimaryTokenForStore(storeUrl: String, tokenData: TokenData) {
        AppLog.debug(logTag, "!@ called addPrimaryTokenForStore $storeUrl")

        val packageName = context.packageName
        val authority = Uri.Builder().scheme("content").authority(String.format(authorityFormat, packageName))

        val path = authority.path("v1/token").build()
        val uri = context.contentResolver.insert(path, buildTokenValues(storeUrl, tokenData))

        AppLog.debug(logTag, "!@ inserted uri " + uri?.lastPathSegment)
    }
}
