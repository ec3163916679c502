/*
 * Turns Custom Tabs navigation events into one "navigation finished" notification once page loads
 * settle. onNavigationEvent counts open navigations in running and tracks tab visibility. Each
 * finished navigation, and each re-show of the tab after the first, schedules a main-thread timer
 * through delayNavigationFinished. The callback fires only when no navigation is open, at least
 * one has started, the tab is visible and it has not fired before.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import org.koin.core.inject

class NavigationCallback(val navigationFinishedCallback: NavigationFinishedCallback)  : CustomTabsCallback(), AMLKoinComponent {

    private val TAG = "NavigationCallback"

    @Volatile
    private var running:Int = 0

    @Volatile
    private  var navigationStarted: Boolean = false

    @Volatile
    private  var finishedCalled: Boolean = false

    @Volatile
    private  var isTabHidden: Boolean = false

    @Volatile
    private  var isTabShownFirstTime: Boolean = true

    private val logger: ILogger by inject()

    private fun delayNavigationFinished(delay: Long)
    {
        logger.debug(TAG, "!@ delayNavigationFinished starts...")
        // Timers are never cancelled, so several can be pending. All of them complete on the main
        // thread, and finishedCalled keeps the callback to one call per instance.
        Completable.timer(delay, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(object : DisposableCompletableObserver()
        {

            override fun onComplete() {
                // Example: two starts and one finish leave running at 1, so that timer does
                // nothing. The second finish brings running to 0, and five seconds later the
                // callback fires if the tab is still visible.
                if (running == 0 && navigationStarted && !finishedCalled && !isTabHidden)
                {
                    finishedCalled = true
                    logger.debug(TAG,"!@ delayNavigationFinished onComplete ..")
                    navigationFinishedCallback.onNavigationFinished()
                }
            }
            override fun onError(e: Throwable) {
                logger.error(TAG,"!@ delayNavigationFinished error $e ..")
            }

        })

    }
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)
        logger.info(TAG, "!@ onNavigationEvent $navigationEvent ...")

        when (navigationEvent) {
            TAB_HIDDEN -> {
                isTabHidden = true
            }
            TAB_SHOWN -> {
                isTabHidden = false
                // The first TAB_SHOWN is the tab opening and schedules nothing. Later ones, when
                // the user returns to the tab, recheck after 4 seconds.
                if (!isTabShownFirstTime)
                {
                    delayNavigationFinished(4)
                }
                isTabShownFirstTime = false

            }
            NAVIGATION_STARTED -> {
                navigationStarted = true
                running++
            }
            NAVIGATION_FINISHED -> {
                running-- // navigations still in progress
                //wait a grace period before reporting navigation as finished
                delayNavigationFinished(5)
            }
        }

    }
}
