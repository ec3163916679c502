package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.customtab.AuthLoginEvents
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.sdk.auth.api.AuthSDK
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An OIDC access token: the kept one while valid, else refreshed, else signed in for, at a local provider peer; each new one kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OAuthTokenRefreshTest {
    private val store = "https://store.example.com/Citrix/Store/"
    private val posted = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/oauth/token") { ex ->
            posted.add(ex.requestBody.bufferedReader().readText())
            val body = """{"access_token":"access-${posted.size}","refresh_token":"refresh-${posted.size}","expires_in":3600,"token_type":"Bearer"}"""
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.createContext("/.well-known/openid-configuration") { ex ->
            val base = "http://127.0.0.1:${server.address.port}"
            val body = """{"authorization_endpoint":"$base/authorize","token_endpoint":"$base/oauth/token",""" +
                    """"revocation_endpoint":"$base/revoke","scopes_supported":["openid","offline_access"],""" +
                    """"response_types_supported":["code"],"grant_types_supported":["authorization_code","refresh_token"],""" +
                    """"code_challenge_methods_supported":["S256"]}"""
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        AuthSDK.setIAMLClientDependency(object : IAMLClientDependency {
            override fun getActiveStoreUrl(): String? = null
            override fun getOkHttpClientBuilder() = OkHttpClient.Builder()
            override fun onLoggedOut(uid: String?) {}
            override fun onEvent(uid: String?) {}
            override fun getOIDCConfiguration(authConfigUrl: String?): OIDCConfiguration? = null
            override fun leverageWebViewForAuthLogin(): Boolean? = null
            override fun getUserAgent(): String? = null
            override fun getOkHttpCookieJarProvider(): IHttpAMLCookieJarProvider? = null
        })
        AMLKoinComponent.koin = koinApplication {
            androidContext(RuntimeEnvironment.getApplication())
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy(),
                    "retrofitBaseUrl" to "http://127.0.0.1:${server.address.port}/"))
            modules(modulesList)
        }.koin
    }

    @After
    fun stop() {
        AuthSDK.setIAMLClientDependency(null)
        server.stop(0)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndKept() {
        val config = OIDCConfiguration("receiver", "app://oidc", "https://idp.example.com/.well-known/openid-configuration")
        val repository = AMLKoinComponent.koin.get<OAuthTokenRepository>()
        repository.saveOAuthToken(OIDCDbDataParams("alice", store, "idp.example.com", "receiver", config.scope,
                OAuthToken("old-access", "old-refresh", 3600, "Bearer", System.currentTimeMillis() - 1)))
        val params = { TokenEndpointRefreshQueryParams(store, "", "http://127.0.0.1:${server.address.port}/oauth/token", oidcConfiguration = config) }

        assertEquals("access-1", repository.getAccessToken(params()).blockingFirst())
        assertEquals("grant_type=refresh_token&refresh_token=old-refresh&client_id=receiver", posted.single())
        // The refreshed token is kept: no second request.
        assertEquals("access-1", repository.getAccessToken(params()).blockingFirst())
        assertEquals(1, posted.size)
    }

    /** No kept token: the provider's sign-in page opens, and the code its redirect carries is exchanged for tokens. */
    @Test
    fun withNoKeptTokenTheUserSignsInAtTheProvider() {
        val base = "http://127.0.0.1:${server.address.port}"
        val config = OIDCConfiguration("receiver", "app://oidc", "$base/.well-known/openid-configuration")
        val repository = AMLKoinComponent.koin.get<OAuthTokenRepository>()
        val access = Executors.newSingleThreadExecutor().submit<String> {
            repository.getAccessToken(TokenEndpointRefreshQueryParams(store, "", "$base/oauth/token", oidcConfiguration = config)).blockingFirst()
        }

        var page: Intent? = null
        for (i in 0 until 600) {
            page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: run { Thread.sleep(100); null }
            if (page != null) break
        }
        val pageUri = page!!.getParcelableExtra<Uri>("extra_auth_uri")!!
        assertEquals("$base/authorize", pageUri.buildUpon().clearQuery().build().toString())
        assertEquals("receiver", pageUri.getQueryParameter("client_id"))
        AuthLoginEvents.publishSuccess(AuthType.OAUTH, "app://oidc?code=abc")

        assertEquals("access-1", access.get(60, TimeUnit.SECONDS))
        val verifier = posted.single().substringAfter("code_verifier=")
        assertEquals("grant_type=authorization_code&code=abc&redirect_uri=app%3A%2F%2Foidc&client_id=receiver&code_verifier=$verifier", posted.single())
        // PKCE: the page was given the S256 hash of the verifier the exchange sends.
        assertEquals(pageUri.getQueryParameter("code_challenge"), java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())))
    }
}
