package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Intent
import android.net.Uri
import authimpl.DefaultAuthSDK
import com.pelvaro.authmanagerlite.customtab.AuthLoginEvents
import com.pelvaro.authmanagerlite.customtab.CustomChromeTabLauncherActivity
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import com.pelvaro.sdk.auth.model.AuthResult
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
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

/**
 * A store whose sign-in is a web page: the token service's choices lead to a form with the web
 * view credential, the page opens, and once it redirects back the post back gives the sign-in
 * token, which answers the store's challenge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSignInChainTest {
    private lateinit var server: HttpServer
    private lateinit var origin: String
    private var postedBack = ""

    private fun reply(ex: HttpExchange, code: Int, type: String, body: String, challenge: String? = null) {
        challenge?.let { ex.responseHeaders.add("WWW-Authenticate", it) }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
        ex.responseBody.use { it.write(body.toByteArray()) }
    }

    private fun challenge(realm: String, locations: String, hint: String) =
            "CitrixAuth realm=\"$realm\", reqtokentemplate=\"\", reason=\"notoken\", locations=\"$origin$locations\", serviceroot-hint=\"$origin$hint\""

    private fun token(value: String) = "<requesttokenresponse><Token>$value</Token><Expiry>2099-01-01T00:00:00Z</Expiry>" +
            "<Lifetime>1.00:00:00</Lifetime></requesttokenresponse>"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        origin = "http://127.0.0.1:${server.address.port}"
        val tokenType = "application/vnd.citrix.requesttokenresponse+xml"
        server.createContext("/") { ex ->
            val body = ex.requestBody.bufferedReader().readText()
            when (ex.requestURI.path) {
                "/store/res" -> reply(ex, 401, "text/plain", "", challenge("Store", "/auth/token", "/store/"))
                "/auth/token" -> if (ex.requestHeaders.getFirst("Authorization") == "CitrixAuth sign-in-1")
                    reply(ex, 200, tokenType, token("service-1"))
                else reply(ex, 401, "text/plain", "", challenge("Authentication", "/auth/logon", "/auth/"))
                "/auth/logon" -> reply(ex, 300, "application/vnd.citrix.requesttokenchoices+xml",
                        "<requesttokenchoices><choices><choice><protocol>ExplicitForms</protocol>" +
                                "<location>$origin/auth/forms/start</location></choice></choices></requesttokenchoices>")
                "/auth/forms/start" -> reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml",
                        "<AuthenticateResponse><AuthenticationRequirements><PostBack>$origin/auth/forms/done</PostBack>" +
                                "<Requirements><Requirement><Credential><ID>web</ID><Type>webview</Type>" +
                                "<StartUrl>$origin/auth/page</StartUrl></Credential></Requirement></Requirements>" +
                                "</AuthenticationRequirements></AuthenticateResponse>")
                "/auth/forms/done" -> {
                    postedBack = body
                    reply(ex, 200, tokenType, token("sign-in-1"))
                }
                else -> reply(ex, 404, "text/plain", "")
            }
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
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy()))
            modules(modulesList)
        }.koin
        AuthSDK.setInstance(DefaultAuthSDK())
    }

    @After
    fun stop() {
        AuthSDK.setIAMLClientDependency(null)
        server.stop(0)
    }

    @Test
    fun webSignInGivesTheTokenThatAnswersTheStoresChallenge() {
        val request = AuthRequest.builder().endpointURL(URL("$origin/store/res")).requestType(AuthRequest.RequestType.GET)
                .storeURLString("$origin/store/").authChallengeHeaderString(challenge("Store", "/auth/token", "/store/"))
                .userID("alice").build()
        val result = Executors.newSingleThreadExecutor().submit<AuthResult> { AuthSDK.getTokenSync(request) }

        var page: Intent? = null
        for (i in 0 until 600) {
            page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: run { Thread.sleep(100); null }
            if (page != null) break
        }
        assertEquals(CustomChromeTabLauncherActivity::class.java.name, page!!.component!!.className)
        val pageUri = page.getParcelableExtra<Uri>("extra_auth_uri")!!
        assertEquals("$origin/auth/page", pageUri.buildUpon().clearQuery().build().toString())
        val back = pageUri.getQueryParameter("_ri")!!
        // The page redirects back to this app when the user has signed in.
        AuthLoginEvents.publishSuccess(AuthType.DSAUTH, "$back?state=done")

        val answer = result.get(60, TimeUnit.SECONDS)
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, answer.status)
        assertEquals("service-1", answer.token)
        assertEquals("state=done", postedBack)
    }
}
