package com.pelvaro.authmanagerlite

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.EditText
import androidx.browser.customtabs.CustomTabsService
import app.detect.GatewayStoreTest
import app.featureflag.FeatureFlagManager
import app.featureflag.FeatureFlagPrefs
import app.featureflag.FeatureFlags
import app.storeflow.LoginParamsResponse
import authimpl.DefaultAuthSDK
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.auth.ui.AutomationCredentialTypeId
import com.pelvaro.authmanagerlite.oidc.impl.OAuthTokenRepository
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.android.aml.AMLClientDependencyImpl
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.sdk.auth.api.AuthSDK
import com.pelvaro.sdk.auth.model.AuthRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import storehost.StoreHost

/**
 * OIDC sign-in, from the store's 401 to its listed resources (./start.sh can't get there: see README
 * "OIDC sign-in"): the auth library's chain finds the store's OIDC configuration in its accounts
 * document, opens the provider's page in a custom tab, the browser signs the user in there and hands
 * the redirect back as a VIEW link, the code is exchanged for tokens, and the access token for the store's.
 */
@RunWith(RobolectricTestRunner::class)
class OidcSignInChainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val browser = ComponentName("org.example.browser", "org.example.browser.Tab")
    private val started = HashMap<String, ActivityController<out Activity>>()
    private var signedIn = 0

    @After
    fun stop() {
        AuthSDK.setIAMLClientDependency(null)
        koin.context.KoinTestReset.stop()
    }

    @Test
    fun theUserSignsInAtTheProviderInTheBrowserAndTheStoresResourcesAreListed() {
        koin.context.KoinTestReset.emptyStoreDatabase()
        val host = StoreHost(0, File("stubs/storehost/data")).withSetting("stores", "Store").withSetting("oidc.store", "Store").start()
        val store = host.baseUrl() + "Citrix/Store"
        // The flag on for the store, as the flag service answered it in an earlier run.
        FeatureFlagPrefs.storeFlag(app, FeatureFlagManager.encodeStoreId(store) + ":" + app.getString(R.string.rfandroid_4214_llt_support), true)
        FeatureFlags.init(app)
        launchdarkly.LaunchDarklyProvider.instance.storeSetting(host.baseUrl(), false, app)
        // The auth library as this process starts it; the app's clients take only TLS (native here), so
        // this one speaks plain http to the stand-in, as in AuthTokenChainTest.
        AMLKoinComponent.koin = koinApplication {
            androidContext(app)
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy()))
            modules(modulesList)
        }.koin
        AuthSDK.setInstance(DefaultAuthSDK())
        AuthSDK.setIAMLClientDependency(object : IAMLClientDependency by AMLClientDependencyImpl() {
            override fun getOkHttpClientBuilder() = OkHttpClient.Builder()
        })
        // A browser that shows custom tabs (its service doesn't bind here: the tab opens all the same).
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        val tabs = ComponentName(browser.packageName, "org.example.browser.TabService")
        shadowOf(app.packageManager).addServiceIfNotPresent(tabs)
        shadowOf(app.packageManager).addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        try {
            // The store, added with its form's sign-in (its flags follow its title, so they count from the next request on).
            val added = CompletableFuture<LoginParamsResponse>()
            ServiceLocator.getWorkflow().execute(StoreLaunchUseCase(), ReceiverModule.createAuthRequest(host.baseUrl(), null, true, true),
                    object : UseCase.UseCaseCallback<LoginParamsResponse> {
                        override fun onSuccess(response: LoginParamsResponse) { added.complete(response) }
                        override fun onError(response: LoginParamsResponse) { added.complete(response) }
                    })
            assertEquals(ResponseType.STORE_LOADED, play(added).responseType)

            val challenged = URL("$store/resources/v2").openConnection() as HttpURLConnection
            assertEquals(401, challenged.responseCode)
            val request = AuthRequest.builder().endpointURL(challenged.url).requestType(AuthRequest.RequestType.GET).storeURLString(store)
                    .authChallengeHeaderString(challenged.getHeaderField("WWW-Authenticate")).userID("").build()
            val token = play(CompletableFuture.supplyAsync { AuthSDK.getTokenSync(request) }).token
            assertEquals(1, signedIn)
            val listed = URL("$store/resources/v2").openConnection() as HttpURLConnection
            listed.setRequestProperty("Authorization", "CitrixAuth $token")
            assertEquals(3, Regex("<resource>").findAll(listed.inputStream.bufferedReader().readText()).count())
            // The provider's tokens are kept for the store's address, where a later sign-in looks for them.
            assertTrue(AMLKoinComponent.koin.get<OAuthTokenRepository>().isLLTEnabledAndCached(store))
        } finally {
            host.stop()
        }
    }

    /** Waits for the work, starting the activities the app asks for, answering the store's form and playing the browser for a custom tab. */
    private fun <T> play(work: Future<T>): T {
        for (i in 0 until 1200) {
            if (work.isDone) break
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
            var next = shadowOf(app).nextStartedActivity
            if (next != null && next.`package` == browser.packageName) {
                // The provider's page asks the browser for the user's sign-in; its redirect goes to the app that takes it.
                val page = URL(next.dataString).openConnection() as HttpURLConnection
                page.instanceFollowRedirects = false
                page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:s3cret".toByteArray()))
                next = Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
                next.setClassName(app, app.packageManager.queryIntentActivities(next, 0)[0].activityInfo.name)
                signedIn++
            }
            val open = next?.let { started[it.component!!.className] }
            if (open != null && next!!.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                open.newIntent(next) // the open one takes it, as the system does
            } else if (next != null) {
                started[next.component!!.className] = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
            }
            val form = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            if (form?.findViewWithTag<EditText>(AutomationCredentialTypeId.USERNAME) != null) {
                form.findViewWithTag<EditText>(AutomationCredentialTypeId.USERNAME).setText("alice")
                form.findViewWithTag<EditText>(AutomationCredentialTypeId.PASSWORD).setText("s3cret")
                GatewayStoreTest.logOnButton(form, app.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL)).performClick()
            }
        }
        return work.get(1, TimeUnit.SECONDS)
    }
}
