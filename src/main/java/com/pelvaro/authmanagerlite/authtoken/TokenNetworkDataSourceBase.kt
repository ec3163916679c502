/*
 * Runs one token fetch round: it opens the login UI, waits on RxBus for a success or failure
 * event, and handles HTTP responses by status code. Subclasses supply the event classes, the auth
 * URL and type, and the handlers for each outcome. initiateTokenRenewal registers the listeners
 * and resets the latch, and a caller can then block in initAndAwaitCountDownLatch. onFinish ends
 * the round by dropping the listeners, releasing the latch and notifying amlClientDependency.
 */
package com.pelvaro.authmanagerlite.authtoken

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.IAppStateHelper
import com.pelvaro.authmanagerlite.authtoken.contracts.IAuthLogin
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.RxBus
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.contracts.IRXEvent
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.AuthType
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.text.ParseException
import java.util.concurrent.CountDownLatch
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.xmlpull.v1.XmlPullParserException
import retrofit2.Call
import retrofit2.Response

internal abstract class TokenNetworkDataSourceBase : AMLKoinComponent {
    private val tag : String = "TokenNetworkDataSourceBase"
    private val logger: ILogger by inject()
    private val buildUtils: BuildUtils by inject()
    private val appStateHelper: IAppStateHelper by inject()
    /**
     * Reassigned rather than reused because a disposed CompositeDisposable disposes anything added
     * to it afterwards.
     */
    private var compositeDisposable = CompositeDisposable()
    private val authLogin: IAuthLogin by inject()
    protected val amlClientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))
    /**
     * Starts at count 1; onFinish counts it down and initAndAwaitCountDownLatch waits on it, so
     * one countDown releases every waiter of the current round.
     */
    protected var countDownLatch = CountDownLatch(1)
    /**
     * Resolved on first use through AuthTokenLazyDefinition from the Koin root scope with the
     * "schedulerIO" qualifier; both RxBus subscriptions run on it.
     */
    protected val scheduler: Scheduler by lazy(AuthTokenLazyDefinition(getKoin().rootScope, named("schedulerIO"), null))

    protected abstract fun onRxBusFailure(throwable: Throwable)
    protected abstract fun getTokenFetchFailureClass(): Class<out IRXEvent<Throwable>>
    protected abstract fun setTokenFailure(throwable: Throwable)
    protected abstract fun getTokenFetchSuccessClass(): Class<out IRXEvent<String>>
    @Throws(UnsupportedEncodingException::class)
    protected abstract fun getAuthUrl(): String
    protected abstract fun getAuthType(): AuthType
    @Throws(URISyntaxException::class)
    protected abstract fun onFetchedFromWebView(data: String)
    protected abstract fun onErrorFromWebView(error: Throwable)
    @Throws(AuthChallengeException::class, OAuthTokenParseException::class,
            OIDCDiscoveryEndpointParseException::class, IOException::class,
            ParseException::class, XmlPullParserException::class)
    /**
     * processResponse does not call onFinish on this path, so the round's latch is released only
     * when onFinish is reached some other way.
     */
    protected abstract fun onHttp200Response(responseBody: Response<String>, showAuthPrompt: Boolean)

    private fun registerForToken() {
        // After onFinish the container is disposed, so without this check the next round's
        // subscriptions would be dropped at once.
        if (compositeDisposable.isDisposed) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable.run {
            // Success events carry a String handed to onFinish's caller chain via
            // onFetchedFromWebView; errors in the stream itself go to onRxBusFailure, not
            // onErrorFromWebView.
            add(RxBus.listen(getTokenFetchSuccessClass())
                    .subscribeOn(scheduler)
                    .subscribe({ result ->
                        onFetchedFromWebView(result.get())
                    }, { error ->
                        onRxBusFailure(error)
                    }))

            add(RxBus.listen(getTokenFetchFailureClass())
                    .subscribeOn(scheduler)
                    .subscribe({ result ->
                        onErrorFromWebView(result.get())
                    }, { error ->
                        onRxBusFailure(error)
                    }))
        }
    }

    /**
     * Executes the call synchronously on the calling thread. Any exception from execute or from
     * the 200 handler is caught here, recorded with setTokenFailure, and then ends the round.
     */
    protected fun processResponse(call: Call<String>, showAuthPrompt: Boolean) {
        try {
            val response = call.execute()
            processResponse(response, showAuthPrompt)
        } catch (ex: Exception) {
            logger.error(tag, "!@ exception in execute $ex")
            setTokenFailure(ex)
            onFinish()
        }
    }

    @Throws(AuthChallengeException::class, OAuthTokenParseException::class,
            OIDCDiscoveryEndpointParseException::class, IOException::class,
            ParseException::class, XmlPullParserException::class)
    private fun processResponse(responseBody: Response<String>, showAuthPrompt: Boolean) {
        val code = responseBody.code()
        logger.debug(tag, "!@ processResponse response code ${responseBody.code()}")
        // Every other code counts as failure, including other 2xx codes; for example, 204 gives
        // UnexpectedResponseCode(204) and then onFinish.
        if (code != 200) {
            setTokenFailure(UnexpectedResponseCode(responseBody.code()))
            logger.error(tag, "Unexpected response code from server ${responseBody.code()}")
            onFinish()
        } else {
            onHttp200Response(responseBody, showAuthPrompt)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    protected fun initiateTokenRenewal(storeUrl: String) {
        // A latch already counted down by an earlier round would return from await at once; a
        // fresh latch with count 1, made before this round's events can arrive, makes each round
        // wait for its own onFinish.
        if (countDownLatch.count == 0L) {
            countDownLatch = CountDownLatch(1)
        }
        registerForToken()
        // Listeners are registered before the login UI opens, so they are already subscribed when
        // that UI posts its result.
        authLogin.openCustomChromeTabsWithWebViewFallbackForAuth(getAuthUrl(), getAuthType(), storeUrl)
    }

    /**
     * Disposing first stops further events for this round before waiters are released. It is
     * called on each failure path in this class, so a second call counts down an already released
     * latch with no effect.
     */
    protected fun onFinish() {
        compositeDisposable.dispose()
        countDownLatch.countDown()
        amlClientDependency.onEvent(EventConstant.CONTROL_SWITCH_AUTHTO_SSP)
    }

    @Throws(InterruptedException::class)
    protected fun initAndAwaitCountDownLatch() {
        // Blocks with no timeout until onFinish counts the current latch down.
        countDownLatch.await()
    }

    // The activity is not launched only on Android Q or later while the app is in background.
    protected fun shouldLaunchActivity() : Boolean {
        val buildVersion = buildUtils.isAndroidQOrLater()
        val inBackground = appStateHelper.isAppInBackground()
        logger.debug(tag, "!@ androidqorlater ${buildVersion} appinbackground ${inBackground}")
        // On Android Q or later in background this gives false; before Q, or in foreground, it
        // gives true.
        return !buildVersion || !inBackground
    }
}
