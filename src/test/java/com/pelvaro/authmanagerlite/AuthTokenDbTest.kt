/*
 * Exercises the token DB through the helpers and repositories that the Koin graph provides under
 * names. Koin is rebuilt before each test, and every test uses one fixed challenge and one request
 * for a user of the same store. A read returns an observable that emits Result.Success when a
 * token is found. Otherwise it errors with NoDataError, which the tests inspect through
 * materialize. The tests cover save, read and discard, dropping a token on read once it has
 * expired, and export and re-import of a store's SSO tokens. They also cover the clean-database
 * job and keeping a single active store URL.
 */
package com.pelvaro.authmanagerlite

import android.app.Application
import android.app.job.JobScheduler
import authimpl.DefaultAuthSDK
import com.pelvaro.authmanagerlite.authtoken.contracts.IDSAuthDbOperationHelper
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService
import com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoRepository
import com.pelvaro.sdk.auth.api.AuthSDK
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The token DB (TokenContentProvider) as the auth manager's own Koin reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthTokenDbTest {
    private val store = "https://store.example.com/Citrix/Store/"
    private val challenge = AuthChallenge("Authentication", "", "0", "https://auth.example.com/Citrix/Authentication/",
            "https://auth.example.com/Citrix/Authentication/auth/v1/token")
    /**
     * Saves and reads all pass this same request, so they address the same stored entry.
     */
    private val request = RequestParamInternal(URL(store + "resources/v2"), store, challenge, "user1")

    @Before
    fun start() {
        AMLKoinComponent.koin = koinApplication {
            androidContext(RuntimeEnvironment.getApplication())
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy()))
            modules(modulesList)
        }.koin
    }

    /**
     * Only value and expiry vary; expiry is epoch milliseconds, so now plus 60000 is valid for a
     * minute and now minus 1000 has already expired.
     */
    private fun token(value: String, expiry: Long) =
            RequestTokenResponse(challenge.url, "2026-01-01", "2027-01-01", "3600", value, expiry)

    /**
     * Helpers are chosen by Koin qualifier name; these tests use the secondary and primary ones.
     */
    private fun helper(name: String) = AMLKoinComponent.koin.get<IDSAuthDbOperationHelper>(named(name))

    @Test
    fun tokenSavedForChallengeIsReadBackUntilDiscarded() {
        val db = helper("secondaryDbHelper")
        db.saveTokenForChallenge(request, token("service-token", System.currentTimeMillis() + 60_000))

        val found = db.getTokenForChallenge(request).blockingFirst()
        assertEquals("service-token", (found as Result.Success).data.token)

        db.discardTokenForChallenge(request)
        // After the discard, the read errors instead of emitting; materialize turns that error
        // into a notification whose type can be checked.
        assertTrue(db.getTokenForChallenge(request).materialize().blockingFirst().error is NoDataError)
    }

    @Test
    fun expiredTokenIsDroppedFromTheDb() {
        val db = helper("secondaryDbHelper")
        db.saveTokenForChallenge(request, token("old", System.currentTimeMillis() - 1_000))
        // Saving an already expired token succeeds; the read is what rejects it.
        assertTrue(db.getTokenForChallenge(request).materialize().blockingFirst().error is NoDataError)
        // The expired row went with the first read, so a fresh token is the only one left.
        db.saveTokenForChallenge(request, token("new", System.currentTimeMillis() + 60_000))
        assertEquals("new", (db.getTokenForChallenge(request).blockingFirst() as Result.Success).data.token)
    }

    @Test
    fun ssoTokensOfAStoreMoveToAnEmptyDb() {
        helper("primaryDBHelper").saveTokenForChallenge(request, token("primary", System.currentTimeMillis() + 60_000))
        val repository = AMLKoinComponent.koin.get<UserInfoRepository>(named("userInfoRepositoryName"))
        // !! fails the test if the store has nothing to export.
        val exported = repository.getSsoTokens(store)!!

        // Clearing the user-info DB also empties the primary token DB, as the next assertion
        // shows.
        AMLKoinComponent.koin.get<com.pelvaro.authmanagerlite.userinfo.contracts.UserInfoDbOperationHelper>(named("userInfoDBHelperName")).deleteAll()
        assertTrue(helper("primaryDBHelper").getTokenForChallenge(request).materialize().blockingFirst().isOnError)

        // Importing the export into the emptied DB succeeds and restores the token; text that is
        // not valid JSON is rejected with false.
        assertTrue(repository.setSsoTokens(exported))
        assertEquals("primary", (helper("primaryDBHelper").getTokenForChallenge(request).blockingFirst() as Result.Success).data.token)
        assertFalse(repository.setSsoTokens("{not json"))
    }

    @Test
    fun cleanDatabaseJobEmptiesTheTokenDb() {
        val db = helper("secondaryDbHelper")
        db.saveTokenForChallenge(request, token("service-token", System.currentTimeMillis() + 60_000))
        // cleanDatabase is a static AuthSDK call, so an instance is set first; it only schedules a
        // CleanDatabaseService job.
        AuthSDK.setInstance(DefaultAuthSDK())
        AuthSDK.cleanDatabase()
        val jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(CleanDatabaseService::class.java.name, jobs.single().service.className)

        // Runs the job's step directly with the argument "data"; afterwards the secondary DB's
        // token is gone.
        Robolectric.setupService(CleanDatabaseService::class.java).actionSelf("data")
        assertTrue(db.getTokenForChallenge(request).materialize().blockingFirst().error is NoDataError)
    }

    @Test
    fun oneStoreIsActiveAtATime() {
        val repository = AMLKoinComponent.koin.get<UserInfoRepository>(named("userInfoRepositoryName"))
        repository.setActiveStoreUrl(store)
        repository.setActiveStoreUrl("https://other.example.com/Citrix/Store/")
        // The second set replaces the first, so reading back gives only the later store URL.
        assertEquals("https://other.example.com/Citrix/Store/", repository.getActiveStoreUrl().blockingGet())
    }
}
