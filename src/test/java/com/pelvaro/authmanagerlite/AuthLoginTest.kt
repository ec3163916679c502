package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.common.RxBus
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.customtab.CustomChromeTabLauncherActivity
import com.pelvaro.authmanagerlite.customtab.DSAuthLoginFailure
import com.pelvaro.authmanagerlite.customtab.DSAuthLoginSuccess
import com.pelvaro.authmanagerlite.customtab.OIDCRedirectActivity
import com.pelvaro.authmanagerlite.customtab.WebViewActivity
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.sdk.auth.api.AuthSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.koinApplication
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in page: opened (here in the web view: no custom tabs browser), its redirect or its closing published on the RxBus. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthLoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // No app start here registers a client dependency (an earlier test's start left one bound to its stopped Koin).
        AuthSDK.setIAMLClientDependency(null)
        AMLKoinComponent.koin = koinApplication {
            androidContext(RuntimeEnvironment.getApplication())
            properties(mapOf("amlClientDependencyProperty" to AuthSDK.getIamlClientDependencyProxy()))
            modules(modulesList)
        }.koin
    }

    private fun openSignInPage(): Intent {
        AMLKoinComponent.koin.get<IAuthLogin>()
                .openCustomChromeTabsWithWebViewFallbackForAuth("https://auth.example.com/login", AuthType.DSAUTH, "https://store.example.com/")
        return shadowOf(app).nextStartedActivity
    }

    private fun webView(page: WebViewActivity) =
            page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun webViewSignInPublishesItsRedirect() {
        val results = RxBus.listen(DSAuthLoginSuccess::class.java).map { it.get() }.test()
        val launch = openSignInPage()
        assertEquals(CustomChromeTabLauncherActivity::class.java.name, launch.component!!.className)
        // No browser with a custom tabs service here: the page goes to the web view.
        assertTrue(Robolectric.buildActivity(CustomChromeTabLauncherActivity::class.java, launch).create().get().isFinishing)
        val pageIntent = shadowOf(app).nextStartedActivity
        assertEquals("https://auth.example.com/login", pageIntent.getStringExtra("web_view_url"))

        val page = Robolectric.buildActivity(WebViewActivity::class.java, pageIntent).create().get()
        val client = shadowOf(webView(page)).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView(page), "https://auth.example.com/next"))
        val redirect = "citrixauthwebviewdone://${app.packageName}?state=1"
        assertTrue(client.shouldOverrideUrlLoading(webView(page), redirect))
        results.assertValue(redirect)
        assertTrue(page.isFinishing)
    }

    @Test
    fun closingTheSignInPageIsACancel() {
        val failures = RxBus.listen(DSAuthLoginFailure::class.java).map { it.get() }.test()
        Robolectric.buildActivity(CustomChromeTabLauncherActivity::class.java, openSignInPage()).create()
        Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).create().destroy()
        assertEquals(LoginCancelledByUser::class.java, failures.values().single().javaClass)
    }

    @Test
    fun customTabRedirectComesBackThroughTheRedirectActivity() {
        val results = RxBus.listen(DSAuthLoginSuccess::class.java).map { it.get() }.test()
        val redirect = Robolectric.buildActivity(OIDCRedirectActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("citrixauthwebviewdone://app?state=1"))).create()
        assertTrue(redirect.get().isFinishing)
        Robolectric.buildActivity(CustomChromeTabLauncherActivity::class.java, shadowOf(app).nextStartedActivity).create()
        results.assertValue("citrixauthwebviewdone://app?state=1")
    }
}
