package com.pelvaro.client.Receiver.mvpn

import koin.context.KoinTestReset
import android.app.Application
import android.os.Bundle
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.mvpn.api.MicroVPNSDK
import com.pelvaro.mvpn.api.ResponseStatusCode
import io.reactivex.observers.DisposableObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The tunnel's answers, as the tunnel engine sends them to TunnelHandler's Messenger, become tunnel states. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TunnelHandlerTest {
    private val states = ArrayList<TunnelHandler.State>()
    private val observer = object : DisposableObserver<TunnelHandler.State>() {
        override fun onNext(t: TunnelHandler.State) { states.add(t) }
        override fun onError(e: Throwable) {}
        override fun onComplete() {}
    }

    @Before
    fun start() {
        startKoin { modules(listOf(module { single<Logger> { AppLogger } })) }
        TunnelHandler.subscribe(observer)
    }

    @After
    fun stop() {
        observer.dispose()
        KoinTestReset.stop()
    }

    @Test
    fun aTunnelThatCannotStartIsFailed() {
        MicroVPNSDK.startTunnel(RuntimeEnvironment.getApplication(), TunnelHandler.getMessenger(), Bundle())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(TunnelHandler.State.FAILED), states)
    }

    @Test
    fun aRunningTunnelCountsAsStartedAndAnUnknownAnswerAsFailed() {
        TunnelHandler.getMessenger().send(android.os.Message.obtain(null, ResponseStatusCode.TUNNEL_ALREADY_RUNNING.id))
        TunnelHandler.getMessenger().send(android.os.Message.obtain(null, 99))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(TunnelHandler.State.SUCCESS, TunnelHandler.State.FAILED), states)
    }
}
