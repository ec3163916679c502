/*
 * Checks a store's signed policy token and manages per-store policy expiry. verifyPolicyToken
 * returns an Observable. On subscription, downloadAndVerify fetches a certificate named by the key
 * id. verifyJwtToken checks that certificate against a built-in one chosen by host, then checks
 * the JWT with its public key and emits the result. The other methods pick the policy URI and GET
 * headers based on forceFetch, and store or test expiry seconds kept in preferences under the
 * store id. One instance is reached through getInstance, with collaborators resolved from Koin.
 */
package com.pelvaro.client.Receiver.util

import app.auth.CachedOkHttpClientProvider
import app.cookie.HttpGetRequest
import io.reactivex.ObservableEmitter
import io.reactivex.Observable
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.InputStream
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reached through getInstance, so every caller shares one set of injected services and one
 * preferences object.
 */
class WebSaasPolicyHelper : KoinComponent {

    /**
     * Emits exactly one onNext and then onComplete when nothing throws. The key id is appended
     * directly to policySecureCertUri, so the base must already end where the id belongs. The
     * login options forbid UI and cancel, so the fetch cannot prompt the user.
     */
    private fun downloadAndVerify(storeFront: StoreFrontStore, kidValue: String, jwtToken: String, emitter: ObservableEmitter<Boolean>) {
        val certUri = "${storeFront.policySecureCertUri}$kidValue"
        val params = AMParams.AMLoginOptions()
        params.setStoreId(storeFront.storeId)
        params.setAllowUi(false)
        params.setAllowCancel(false)

        // URI() throws on malformed input; inside Observable.create that surfaces as onError
        // rather than a result.
        val getRequest = HttpGetRequest(URI(certUri))

        HttpUtil.setCommonGetHeaders(getRequest)
        HttpUtil.setCustomerId(getRequest, storeFront.sessionHost)
        HttpUtil.setAcceptHeader(getRequest, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)

        // The fetch runs on the calling thread inside the Observable body. An exception here
        // stops the flow before onNext or onComplete is reached.
        val response: InputStream = authManager.fetchStream(params, getRequest);
        // The whole response body is read as UTF-8 text and passed on as the certificate string to
        // verify.
        val certificateString = AuthManUtils.readUtf8String(response)
        verifyJwtToken(certificateString, jwtToken, emitter, storeFront)
        emitter.onComplete()
    }

    /**
     * Two certificates meet here: certPemString is the one just downloaded, and certPem is the
     * built-in one for the store's host. The JWT is checked only after the downloaded certificate
     * passes verifyCertificate against the built-in one. Every failed step emits false instead of
     * an error, except certificate!!, which throws when parsing returns null.
     */
    private fun verifyJwtToken(
        certPemString: String,
        jwtToken: String,
        emitter: ObservableEmitter<Boolean>,
        storeFront: StoreFrontStore
    ) {
        val certPem = getCertificatePem(storeFront)
        val certificate = securityUtils.parseCertificate(certPemString)
        if (securityUtils.verifyCertificate(certificate!!, certPem)) {
            val publicKey = certificate.publicKey
            // A missing public key counts as a failed check, not an error.
            if (publicKey != null) {
                if (securityUtils.verifyJwt(jwtToken, publicKey)) {
                    emitter.onNext(true)
                } else {
                    emitter.onNext(false)
                }
            } else {
                emitter.onNext(false)
            }
        } else {
            emitter.onNext(false)
        }
    }


    /**
     * Returns -1 when no expiry has been stored for this store id.
     */
    fun getStoreValue(storeId: String): Int = preferences.getInt(storeId, -1)
    /**
     * Forced fetches prefer the secure URI and fall back to policyUri when the secure one renders
     * as an empty string. Example: forceFetch=true with an empty secure URI gives policyUri.
     * Non-forced fetches always use policyUri.
     */
    fun getPolicyUri(storeFront: StoreFrontStore, forceFetch: Boolean): URI {
        return if (forceFetch) {
            if (storeFront.policySecureUri.toString().isEmpty()) {
                storeFront.policyUri
            } else {
                storeFront.policySecureUri
            }
        } else {
            storeFront.policyUri
        }
    }

    /**
     * The value is seconds since the epoch; multiplying by 1000L widens it to Long before the
     * product can overflow Int. Both instants are formatted in UTC with a fixed-width pattern and
     * compared as strings, and equality counts as expired. Example: the default -1 from
     * getStoreValue formats as 1969-12-31 23:59:59.000. That sorts before the current time, so the
     * result is true.
     */
    fun isExpired(esatValue: Int): Boolean {
        val date = Date(esatValue * 1000L)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("Etc/UTC")
        val esatDate = simpleDateFormat.format(date)
        val currentDate = simpleDateFormat.format(Date())
        return currentDate.compareTo(esatDate) >= 0
    }

    /**
     * Overwrites any earlier value for the same store id; getStoreValue reads it back.
     */
    fun setStoreValue(storeId: String, esatValue: Int) {
        preferences.putInt(storeId, esatValue)
    }

    /**
     * ACCEPT_ALL is applied first, then the accept type for the fetch mode: JWT when forced, JSON
     * otherwise. Changing the order changes which call applies last.
     */
    fun setPolicyHeaders(httpGet: HttpGetRequest, forceFetch: Boolean, storeFront: StoreFrontStore) {
        HttpUtil.setCommonGetHeaders(httpGet)
        HttpUtil.setAcceptHeader(httpGet, HttpUtil.AcceptHeaderType.ACCEPT_ALL)
        HttpUtil.setAcceptHeader(httpGet, if (forceFetch) HttpUtil.AcceptHeaderType.ACCEPT_JWT_CONTENT_TYPE else HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE)
        val cookie = storeFront.sessionToken
        // A null session token throws here, so a session must exist before policy headers are
        // built.
        HttpUtil.setCookie(httpGet, cookie!!)
    }

    /**
     * The work is deferred: nothing is downloaded until the returned Observable is subscribed.
     */
    fun verifyPolicyToken(KidValue: String, storeFront: StoreFrontStore, jwtToken: String): Observable<Boolean> {
        // Each subscription runs a new download and verification; results are not cached between
        // subscribers.
        return Observable.create<Boolean> { emitter ->
            downloadAndVerify(storeFront, KidValue, jwtToken, emitter)
        }
    }

    // Returns the pinned PEM certificate for the store's policy host, or an empty string for unknown hosts.
    fun getCertificatePem(storeFront: StoreFrontStore): String {
        // Matches the host exactly. A host differing in case, or any host not listed, falls
        // through to the empty string.
        val host = storeFront.policySecureCertUri.host
        if (host.equals("signing-dev.vendor.example")) {
            return "-----BEGIN CERTIFICATE-----\nMIIDuDCCAqACCQDMkSPzFsgV7DANBgkqhkiG9w0BAQsFADCBnDELMAkGA1UEBhMC\nVVMxCzAJBgNVBAgMAkZMMRgwFgYDVQQHDA9Gb3J0IExhdWRlcmRhbGUxHTAbBgNV\nBAoMFENpdHJpeCBTeXN0ZW1zLCBJbmMuMRswGQYDVQQLDBJXb3Jrc3BhY2UgU2Vj\ndXJpdHkxKjAoBgNVBAMMIW5nc3BvbGljeS5uZXRzY2FsZXJnYXRld2F5ZGV2Lm5l\ndDAgFw0yMjA0MDUwNTIwMTRaGA8zMDIxMDgwNjA1MjAxNFowgZwxCzAJBgNVBAYT\nAlVTMQswCQYDVQQIDAJGTDEYMBYGA1UEBwwPRm9ydCBMYXVkZXJkYWxlMR0wGwYD\nVQQKDBRDaXRyaXggU3lzdGVtcywgSW5jLjEbMBkGA1UECwwSV29ya3NwYWNlIFNl\nY3VyaXR5MSowKAYDVQQDDCFuZ3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheWRldi5u\nZXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCzt3oV/ARV0yNnyqSv\nFtAFL9rbFScIgXfx7qIHoxEURKusMW3ysKbvGxPAcwzZMsPTy3BZgKF8UP/2OkYN\nZHFPfuM/lyn6AzdVUqJo2QOF5FNEMWFtluqo5nYrJJ3ZSDaXVJahEOjyHdlqHAcz\n9VvbD6SrZ9BwVDIDfPUDVGh4DpohL0ZtKLMf6dtT6BF+/B+VIoEF3tbZ60U8snoM\nE5+p9i5QsMVmSdN30WQjQUPYsYhRRZXwg9TkakQjiSSKPtckFMqj9Qhh3EzFIixZ\nhVrH3X2g+R1SOcmlNtDlkMsnOHTVp8y0ycGOTuYcE2mf7gRwVIdGNIDdqJnj/LuH\nmfxRAgMBAAEwDQYJKoZIhvcNAQELBQADggEBAB9tSyiPqF2wXNcDfY6rEXOkusmz\nUuG1IKZ3G+aVvg1kHX5EhDL1mnqhXahq2VQeeJEJx+40DJ954mJzaTNJRncVOJ+P\ncUqlxSSAIxwVP3JhG83pyfS+flGtVKvTClcKdxSojI6ykr8WaVsAY3IfSpt1uWAD\nJWDVo4swk8a9VTVmp2MRyFbpP1oOFr35dXBs22BdWehfyuqT9oBV2VChp6GDgfMi\nLL2j/FSfaDzdUDy3SYVqTE98kHD2Q/f0yCcoa5uM833+V+pg8mbib5GTG9feA5HV\nk/JPcOOlE2gcSbIsD+aA/9aZZa7HJbIzwyod9BJ886BaSO6c8vLcQHhZ4Xs=\n-----END CERTIFICATE-----\n"
        }
        if (host.equals("signing-staging.vendor.example")) {
            return "-----BEGIN CERTIFICATE-----\nMIIDqjCCApICCQCpk/veE8fdBTANBgkqhkiG9w0BAQsFADCBljELMAkGA1UEBhMC\nVVMxCzAJBgNVBAgMAkNBMRQwEgYDVQQHDAtTYW50YSBDbGFyYTEXMBUGA1UECgwO\nQ2l0cml4IFN5c3RlbXMxGzAZBgNVBAsMEldvcmtzcGFjZSBTZWN1cml0eTEuMCwG\nA1UEAwwlbmdzcG9saWN5Lm5ldHNjYWxlcmdhdGV3YXlzdGFnaW5nLm5ldDAeFw0y\nMjA2MjQxNzI2MzdaFw0zMjA2MjExNzI2MzdaMIGWMQswCQYDVQQGEwJVUzELMAkG\nA1UECAwCQ0ExFDASBgNVBAcMC1NhbnRhIENsYXJhMRcwFQYDVQQKDA5DaXRyaXgg\nU3lzdGVtczEbMBkGA1UECwwSV29ya3NwYWNlIFNlY3VyaXR5MS4wLAYDVQQDDCVu\nZ3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheXN0YWdpbmcubmV0MIIBIjANBgkqhkiG\n9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2HtrrtxEYngvMVJI3thJa5eu0cJ0OqEIg83t\noYZ1MXZDzW6XHVvLZtO/UgvE9kTjEYMFtwu/LpKfD4EejhpHAPXx2T+xCjx/7b9u\nnpg7N5VSiAyobjEZS0i7pO2ZhXrx2htYSysOLtNMBUeE84L2mzoqyvSIwMq3X3mU\nVjZPyRw+gVYxb9FAm9O/j9xe1KyVDCzJoS+8e3ylBZIZrG9MF6UONgTaDBI674R8\nMvHiVy1NnGi/Qp2bui2cQMClKIKseHsLqwmuiOg/0yAaA9KwwTHx3uQdD5tPqVOR\nTyZCYJEzf5sfMZhCjtmrMkPjL023TOsKE5wL2B2RUCm/olQPkQIDAQABMA0GCSqG\nSIb3DQEBCwUAA4IBAQBOizjxgXFxQHNbfG5DffTlYLqSMzZjdfQghOrECxKEiVWC\nQ65QiZxUu2UoKbu/TVfgeWxZ4hfD7mKtxBi3/LVR0To/uHRN9MBUtsIUX7TS7UNJ\n6/bZLNBErKEjafaX2drRBzuadmPXjyj+sw5jCaXZTyzARlXf7m21qZZxfOV4zA/7\nmRF3OxrEdm8KeRxeoGjbiEsPndksTbE8AsiDzPg13jJMJpHpBfA6ckr7FzFbZAHj\nnUXnXUuLTiSmcktne/LlPB2Er+Bg8Nc2zfqC8AclK1IuZFxX6bSDpVAdWjaKJjDs\n/lFBxh5R4vvkAT5laSVX10hYHS7As8QmiFhMWJFj\n-----END CERTIFICATE-----\n"
        }
        if (host.equals("signing.vendor.example")) {
            return "-----BEGIN CERTIFICATE-----\nMIIDlDCCAnwCCQDcOAPn92gYmDANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\nVVMxCzAJBgNVBAgMAkZMMQwwCgYDVQQHDANGVEwxGzAZBgNVBAoMEkNpdHJpeCBT\neXN0ZW1zIEluYzEbMBkGA1UECwwSV29ya3NwYWNlIFNlY3VyaXR5MScwJQYDVQQD\nDB5uZ3Nwb2xpY3kubmV0c2NhbGVyZ2F0ZXdheS5uZXQwHhcNMjIwNDI3MDQ0NzMx\nWhcNMzIwNDI0MDQ0NzMxWjCBizELMAkGA1UEBhMCVVMxCzAJBgNVBAgMAkZMMQww\nCgYDVQQHDANGVEwxGzAZBgNVBAoMEkNpdHJpeCBTeXN0ZW1zIEluYzEbMBkGA1UE\nCwwSV29ya3NwYWNlIFNlY3VyaXR5MScwJQYDVQQDDB5uZ3Nwb2xpY3kubmV0c2Nh\nbGVyZ2F0ZXdheS5uZXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDK\n6HsIUIcV2q38/tl7rJEAaFJfmvDSfJyHFvFw9Ecg+4NBffv4DPMqDs6KMFDAy1lX\nAeKIFKS7qz444yQMWCJ/goue9KJEKGqEWLUH27i15INF9N5xJ0bIXa2ioO3UG5an\nCsPAwE+ZfJm61oNw+fZ/n/ar23IlA9MB6bDu0BsID50QBqNz5VvA/YhsPkoaOSkx\nJgWuA8Z+EaXUy1UfOVavqBKkS/miOrTzkcJ+4MtB2OJX6V+Fw7aO/zjTtzIu6VGx\nmbyZf7Xqc6fYSykr5dXn37eKiifTtdWGKWUr6xsHCAIw3DOkPKk/6Sj2k9uH89Eq\no2HGCpJTGC+gVJOBQX21AgMBAAEwDQYJKoZIhvcNAQELBQADggEBAMY5TYxRwrI3\ngbmuPtPEKP6EtEsA080yjG703wfciCLH2DUADLc/in4DCeCvoBKtJdI3rZ0Xale2\nwyX3sjJ0n7vP1SICQR3suDrIhRFt9Pavu0xNZk6KiIpaIro1hGue5Gir9ZkwTNBF\nwHk5VmQZ27I3ri1BqVWV8kkWbG4Cp/7U8TFEC3ewpFEY7IRZ/9oAkSg00jQIUwGX\nnI5lXBZdg0SIiXD0vzPnYFDHHrUyVNzfb6kXPKQig6sold5Bd/hJvtimSo7xMFz6\nZLmnfI4AF7co8bS0e64+7uxrH+vhKAwBChklTDKa9O17loPbLqovff6yHc359ovr\nr7DaxYdtMFY=\n-----END CERTIFICATE-----\n"
        }
        return ""
    }


    /**
     * Resolved lazily by Koin on first access, not at construction.
     */
    private val settings: HttpRequestBuilders by inject()
    private val authManager: AuthManService by inject()
    private val securityUtils: SecurityUtils by inject()

    /**
     * Referencing the object forces its initialization when this helper is created.
     */
    init {
        CachedOkHttpClientProvider
    }

    /**
     * Resolved on first use from the root Koin scope under the defaultSharedPreference qualifier.
     */
    protected val preferences: AppPreferences by lazy(
        WebSaasPolicyHelperAppPreferencesProvider(getKoin().rootScope, named("defaultSharedPreference"), null)
    )

    /**
     * The JVM initializes this holder once, on its first access, so INST is built only when
     * getInstance is first called.
     */
    private object SingletonHolder {
        private val INST = WebSaasPolicyHelper()
        fun getInstance(): WebSaasPolicyHelper {
            return SingletonHolder.INST
        }
    }

    companion object {
        /**
         * JvmStatic exposes getInstance as a static method for Java callers as well.
         */
        @JvmStatic
        fun getInstance(): WebSaasPolicyHelper {
            return WebSaasPolicyHelper.SingletonHolder.getInstance()
        }
    }

}
