package com.pelvaro.authmanagerlite

import android.app.Application
import android.app.job.JobScheduler
import authimpl.DefaultAuthSDK
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.sso.LogoutService
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import com.pelvaro.sdk.auth.model.AuthResult
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import storehost.StoreHost

/**
 * A store request answered with a 401 challenge gets a service token through AuthSDK's chain
 * (token service, its own challenge answered with the kept sign-in token) and is retried with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthTokenChainTest {
    private lateinit var host: StoreHost
    private lateinit var origin: String

    @Before
    fun start() {
        host = StoreHost(0, File("stubs/storehost/data")).start()
        origin = host.baseUrl().removeSuffix("/")
        AMLKoinComponent.koin = koinApplication {
            androidContext(RuntimeEnvironment.getApplication())
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy()))
            modules(modulesList)
        }.koin
        AuthSDK.setInstance(DefaultAuthSDK())
        // The app hands its own client builder over (the stand-in store speaks plain http).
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
    }

    @After
    fun stop() {
        AuthSDK.setIAMLClientDependency(null)
        host.stop()
    }

    private fun send(url: String, method: String, body: String?, auth: String?): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        auth?.let { connection.setRequestProperty("Authorization", it) }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out -> out.write(it.toByteArray()) }
        }
        connection.responseCode
        return connection
    }

    private fun text(connection: HttpURLConnection) = connection.inputStream.bufferedReader().readText()

    /** The store's forms sign-in, as the app's sign-in leaves its token to the auth manager. */
    private fun signIn(user: String, password: String): String {
        val form = text(send("$origin/Citrix/Authentication/ExplicitForms/Start?store=Store", "GET", null, null))
        val state = Regex("<StateContext>(.*?)</StateContext>").find(form)!!.groupValues[1]
        val answer = text(send("$origin/Citrix/Authentication/ExplicitForms/Login", "POST",
                "StateContext=$state&username=$user&password=$password", null))
        return Regex("<Token>(.*?)</Token>").find(answer)!!.groupValues[1]
    }

    private fun keepSignInToken(token: String) {
        val signIn = AuthChallenge("Authentication", "", "notoken", "$origin/Citrix/Authentication/auth/v1/logon?store=Store",
                "$origin/Citrix/Authentication/")
        AMLKoinComponent.koin.get<IDSAuthDbOperationHelper>(named("secondaryDbHelper")).saveTokenForChallenge(
                RequestParamInternal(URL(signIn.url), "$origin/Citrix/Store/", signIn, ""),
                RequestTokenResponse(signIn.url, "2026-01-01", "2099-01-01", "1.00:00:00", token, Long.MAX_VALUE))
    }

    @Test
    fun challengedRequestIsRetriedWithTheChainsToken() {
        keepSignInToken(signIn("alice", "s3cret"))
        val resources = "$origin/Citrix/Store/resources/v2"
        val first = send(resources, "GET", null, null)
        assertEquals(401, first.responseCode)

        val result = AuthSDK.getTokenSync(AuthRequest.builder().endpointURL(URL(resources))
                .requestType(AuthRequest.RequestType.GET).storeURLString("$origin/Citrix/Store/")
                .authChallengeHeaderString(first.getHeaderField("WWW-Authenticate")).userID("alice").build())
        assertEquals(AuthResult.AuthResultStatus.SUCCESS, result.status)

        val retried = send(resources, "GET", null, "CitrixAuth " + result.token)
        assertEquals(200, retried.responseCode)
        // The service token is kept: the same request is answered from the DB.
        val again = AuthSDK.getTokenSync(AuthRequest.builder().endpointURL(URL(resources))
                .requestType(AuthRequest.RequestType.GET).storeURLString("$origin/Citrix/Store/")
                .authChallengeHeaderString(first.getHeaderField("WWW-Authenticate")).userID("alice").build())
        assertEquals(result.token, again.token)
    }

    /** A challenge that rejects the kept token (reason "expired") drops it and gets a new one. */
    @Test
    fun rejectedTokenIsReplaced() {
        keepSignInToken(signIn("alice", "s3cret"))
        val resources = "$origin/Citrix/Store/resources/v2"
        val challenge = send(resources, "GET", null, null).getHeaderField("WWW-Authenticate")
        fun token(header: String) = AuthSDK.getTokenSync(AuthRequest.builder().endpointURL(URL(resources))
                .requestType(AuthRequest.RequestType.GET).storeURLString("$origin/Citrix/Store/")
                .authChallengeHeaderString(header).userID("alice").build()).token
        val first = token(challenge)
        val second = token(challenge.replace("reason=\"notoken\"", "reason=\"expired\""))
        assertNotEquals(first, second)
        assertEquals(200, send(resources, "GET", null, "CitrixAuth $second").responseCode)
    }

    /** Logout: a job is queued; its steps destroy the sign-in token at its token service and drop the store's users. */
    @Test
    fun logoutDestroysTheSignInTokenAndForgetsTheStore() {
        val token = signIn("bob", "hunter2")
        val store = "$origin/Citrix/Store/"
        val tokenService = "$origin/Citrix/Authentication/auth/v1/token"
        val challenge = AuthChallenge("Store", "", "notoken", tokenService, store)
        AMLKoinComponent.koin.get<IDSAuthDbOperationHelper>(named("primaryDBHelper")).saveTokenForChallenge(
                RequestParamInternal(URL(store), store, challenge, "bob"),
                RequestTokenResponse(store, "2026-01-01", "2099-01-01", "1.00:00:00", token, Long.MAX_VALUE, null, tokenService))

        AuthSDK.logout(store)
        val jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(LogoutService::class.java.name, jobs.single().service.className)

        val job = Robolectric.setupService(LogoutService::class.java)
        assertTrue(job.actionServer(store))
        job.actionSelf(store)
        val askAgain = send(tokenService, "POST", "<RequestToken><ForService>Store</ForService></RequestToken>", "CitrixAuth $token")
        assertEquals(401, askAgain.responseCode)
        assertNull(AMLKoinComponent.koin.get<UserInfoDbOperationHelper>(named("userInfoDBHelperName")).getRequestTokenResponse(store))
    }
}
