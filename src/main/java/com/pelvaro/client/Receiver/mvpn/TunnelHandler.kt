/*
 * Turns tunnel status replies, sent as Android messages, into a stream of three State values.
 * getMessenger exposes a Messenger that delivers messages to handleMessage. handleMessage maps
 * each message's what code through ResponseStatusCode.fromId, logs it, reduces it to SUCCESS,
 * FAILED or SESSION_EXPIRED, and pushes the result to observers registered through subscribe. The
 * subject is a PublishSubject, so an observer only sees states emitted after it subscribes; a
 * reply that arrives earlier is lost to it.
 */
package com.pelvaro.client.Receiver.mvpn

import android.os.Handler
import android.os.Message
import android.os.Messenger
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.mvpn.api.ResponseStatusCode
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.PublishSubject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Handler() binds to the Looper of the thread that first initialises this object, so that thread
 * must have a Looper, and handleMessage runs there.
 */
object TunnelHandler : Handler(), KoinComponent {
    private var stateSubject: PublishSubject<State>
    private val messenger: Messenger = Messenger(this)

    private val logger: Logger by inject()

    fun getMessenger() = messenger

    init {
        stateSubject = PublishSubject.create()
    }

    fun subscribe(observer: DisposableObserver<State>): DisposableObserver<State> {
        // subscribeWith returns the same observer, so the caller can dispose it to stop receiving
        // states.
        return this.stateSubject.subscribeWith(observer)
    }

    override fun handleMessage(msg: Message) {
        // fromId can return null for an unrecognised code, and null falls to the else branch
        // below, which reports FAILED.
        val responseStatusCode: ResponseStatusCode? = ResponseStatusCode.fromId(msg.what)
        val state: State
        logger.info("MVPN-Workspace", "In handle message")
        when (responseStatusCode) {
            ResponseStatusCode.START_TUNNEL_SUCCESS -> {
                logger.info("MVPN-Workspace", "TunnelHandler.handleMessage(), Tunnel started successfully!!!")
                state = State.SUCCESS
            }

            ResponseStatusCode.START_TUNNEL_FAILED -> {
                logger.error("MVPN-Workspace", "TunnelHandler.handleMessage(), Failed to start tunnel!!!")
                state = State.FAILED
            }

            // Reported as SUCCESS, the same as a fresh start, so observers cannot tell the two
            // cases apart.
            ResponseStatusCode.TUNNEL_ALREADY_RUNNING -> {
                logger.info("MVPN-Workspace", "TunnelHandler.handleMessage(), Tunnel is already running.")
                state = State.SUCCESS
            }

            ResponseStatusCode.SESSION_EXPIRED -> {
                logger.info("MVPN-Workspace", "TunnelHandler.handleMessage(), Session Expired!!!")
                state = State.SESSION_EXPIRED
            }

            ResponseStatusCode.FOUND_LEGACY_MODE -> {
                logger.error(
                    "MVPN-Workspace",
                    "TunnelHandler.handleMessage(), Cannot start tunnel for Legacy ManagementMode!!!",
                )
                state = State.FAILED
            }

            ResponseStatusCode.FOUND_NON_WEBSSO_MODE -> {
                logger.error(
                    "MVPN-Workspace",
                    "TunnelHandler.handleMessage(), Cannot start tunnel for NetworkAccess " + "mode other than " +
                        "Tunneled - Web SSO!!!",
                )
                state = State.FAILED
            }

            ResponseStatusCode.FOUND_NON_MANAGED_APP -> {
                logger.error("MVPN-Workspace", "Something went wrong. Could not retrieve policies!!!")
                state = State.FAILED
            }

            ResponseStatusCode.NO_NETWORK_CONNECTION -> {
                logger.error("MVPN-Workspace", "TunnelHandler.handleMessage(), Failed to start tunnel. No Network!!!")
                state = State.FAILED
            }

            else -> {
                logger.error("MVPN-Workspace", "TunnelHandler.handleMessage(), Unknown responseStatusCode : $responseStatusCode")
                state = State.FAILED
            }
        }
        // Emitted on the handler's thread; with no current subscribers the state is simply
        // dropped.
        stateSubject.onNext(state)
    }

    /**
     * Many status codes collapse into FAILED; only the log line written in handleMessage tells
     * them apart.
     */
    enum class State {
        FAILED,
        SUCCESS,
        SESSION_EXPIRED,
    }
}
