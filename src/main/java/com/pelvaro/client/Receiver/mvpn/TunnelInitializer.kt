/*
 * Starts a tunnel service once a session cookie and a stored Web/SaaS policy document are both
 * available, and reports the outcome to a weakly held callback. startTunnel finds the store, then
 * either fetches a fresh cookie through the NGS session service (saving it onto the store) or
 * reads the saved session token. It zips that cookie with the policy read from the database on the
 * IO scheduler and hands the pair to tunnelInternal on the main thread. tunnelInternal subscribes
 * the shared observer to TunnelHandler once, then sends TunnelUtility a Bundle of cookie,
 * secure-browse address, user agent and split-tunnel settings. States coming back from the handler
 * update the state field and callbacks, and a session-expired state starts a background cookie
 * refresh.
 */
package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.os.Bundle
import android.os.Messenger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.common.SessionFailedError
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyStore
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.repository.stores.documents.WebSaaSPolicyDocument
import com.pelvaro.client.Receiver.util.EnforcementUtils
import com.pelvaro.client.Receiver.util.StoreShortcutHelper
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import java.lang.ref.WeakReference
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * The listener is wrapped in a WeakReference, so this object never keeps the callback alive; each
 * notification reads it again and skips the call when it is gone.
 */
internal class TunnelInitializer(private val context: Context, listener: TunnelCallback?): KoinComponent {

    private val logger: Logger by inject()
    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val mainThreadScheduler: Scheduler by inject(named("defaultAndroidMainThread"))
    private val storeRepository: IStoreRepository by inject()
    private val webSaaSRepository: WebSaaSPolicyStore by inject()
    private val ngsSessionService: NGSSessionService by inject()
    /**
     * Moves from NOT_REQUIRED to STARTED when startTunnel runs, then to TUNNELLED or FAILED as
     * results arrive; it is public and writable from outside.
     */
    var state: TunnelState = TunnelState.NOT_REQUIRED
    private val listener = WeakReference(listener)

    /**
     * Holds the TunnelHandler subscription; tunnelInternal only assigns it while it is null, so
     * repeated starts share one subscription of the same observer.
     */
    private var disposable: Disposable? = null
    /**
     * A single DisposableObserver instance, which RxJava allows to be subscribed only once; the
     * null check on disposable keeps that to one subscription.
     */
    private val observer = object : DisposableObserver<TunnelHandler.State>() {
        override fun onNext(response: TunnelHandler.State) {
            logger.info(TunnelUtility.TAG, "Got tunnel response, Response : $response")

            // The listener is held weakly; if it has been collected, state is still updated
            // but no callback is made.
            val listener = this@TunnelInitializer.listener.get()
            // Any other handler state is ignored and leaves state unchanged.
            when (response) {
                TunnelHandler.State.SUCCESS -> {
                    state = TunnelState.TUNNELLED
                    listener?.onSuccess()
                }
                // state becomes FAILED before the refresh; the refresh runs asynchronously, so
                // onSessionExpired is called before any new cookie arrives.
                TunnelHandler.State.SESSION_EXPIRED -> {
                    state = TunnelState.FAILED
                    handleSessionExpiry()
                    listener?.onSessionExpired()
                }
                TunnelHandler.State.FAILED -> {
                    state = TunnelState.FAILED
                    listener?.onFailed()
                }
                else -> {
                    // No-op
                }
            }
        }

        // Handler stream errors are only logged; state and listener are left as they were, and the
        // observer receives nothing more afterwards.
        override fun onError(e: Throwable) {
            logger.error(TunnelUtility.TAG, "Error seen: ${e.stackTraceToString()}")
        }

        override fun onComplete() { logger.info(TunnelUtility.TAG, "Tunnel OnComplete.") }
    }

    companion object {

        private fun cerateTunnelPair(cookie: String, policy: WebSaaSPolicyDocument): Pair<String, WebSaaSPolicyDocument> {
            return Pair(cookie, policy)
        }
        private fun onTunnelPair(check: Pair<String, WebSaaSPolicyDocument>, initializer: TunnelInitializer) {
            val (cookie, policy) = check
            initializer.tunnelInternal(cookie, policy)
        }

        /**
         * Reached for any error in the startTunnel chain: a missing stored token, a missing
         * policy, or a failed or empty NGS fetch. Each one ends in FAILED plus onFailed.
         */
        private fun onTunnelError(error: Throwable, initializer: TunnelInitializer) {
            initializer.logger.error(TunnelUtility.TAG, "Got error while starting tunnel")
            val listener = initializer.listener.get()
            initializer.state = TunnelState.FAILED
            listener?.onFailed()
        }

        private fun onAAACFetched(cookie: String, initializer: TunnelInitializer) {
            initializer.logger.info(TunnelUtility.TAG, "fetchAndSaveAAAC is successful.")
        }

        /**
         * Emits the policy stored for storeId, or NoDataError when there is none; RxJava ignores
         * the onComplete that follows an error.
         */
        private fun emitWebSaaSPolicy(storeId: String, initializer: TunnelInitializer, source: ObservableEmitter<WebSaaSPolicyDocument>) {
            val policy = initializer.webSaaSRepository.getPolicy(storeId)
            if (policy != null)
                source.onNext(policy)
            else {
                initializer.logger.error(TunnelUtility.TAG, "Web and SaaS policy not found in dB")
                source.onError(NoDataError())
            }
            source.onComplete()
        }

        /**
         * A null and an empty token are both treated as missing and produce NoDataError.
         */
        private fun emitStoredAAACCookie(store: StoreFrontStore, source: ObservableEmitter<String>) {
            if (!store.sessionToken.isNullOrEmpty())
                source.onNext(store.sessionToken!!)
            else
                source.onError(NoDataError())
            source.onComplete()
        }

        /**
         * A non-empty cookie is saved onto the store before it is emitted. Null or empty becomes
         * SessionFailedError, which fails whichever chain subscribed.
         */
        private fun saveAndEmitNGSCookie(store: StoreFrontStore, cookie: String?, initializer: TunnelInitializer): ObservableSource<String> {
            if (!cookie.isNullOrEmpty()) {
                initializer.saveNGSCookie(store, cookie)
                return Observable.just(cookie)
            } else
                return Observable.error(SessionFailedError("NGS details not found"))
        }
    }

    private fun startTunnelService(context: Context, msg: Messenger, cookie: String, policy: WebSaaSPolicyDocument) {
        logger.info(TunnelUtility.TAG, "Starting tunnel")
        val bundle = buildTunnelBundle(cookie, policy)
        TunnelUtility.startTunnel(context, msg, bundle)
    }

    /**
     * getSplitTunnelConfig returns a mode paired with two lists (intranet apps, proxy exclusions).
     * The mode travels as its ordinal, so the receiving side must read the int back using the same
     * enum order.
     */
    private fun buildTunnelBundle(cookie: String, policy: WebSaaSPolicyDocument): Bundle {
        val bundle = Bundle()
        bundle.putString("aaacCookie", cookie)
        bundle.putString("agAddress", policy.getSecureBrowseAddress())
        bundle.putString("userAgent", EnforcementUtils.getUserAgent())
        val splitTunnelConfig = TunnelUtility.getSplitTunnelConfig(policy)
        bundle.putInt("splitTunnelMode", splitTunnelConfig.first.ordinal)
        bundle.putStringArrayList("intranetAppsList", splitTunnelConfig.second.first)
        bundle.putStringArrayList("proxyExclusionList", splitTunnelConfig.second.second)
        return bundle
    }

    /**
     * startTunnel observes on the main scheduler before calling here, which satisfies this check;
     * a call from any other thread throws.
     */
    private fun tunnelInternal(cookie: String, policy: WebSaaSPolicyDocument) {
        if (!TunnelUtility.isMainThread())
            throw IllegalStateException("tunnelInternal() should be called from the Main thread")

        // The handler's Messenger is passed to the service, so replies reach TunnelHandler and,
        // through it, the observer above.
        val handler = TunnelHandler
        if (disposable == null)
            disposable = handler.subscribe(observer)
        startTunnelService(this.context, handler.getMessenger(), cookie, policy)
    }

    private fun handleSessionExpiry() {
        logger.info(TunnelUtility.TAG, "Inside handleSessionExpiry(), starting tunnel again")
        fetchAndSaveAAAC()
    }

    /**
     * The token is set on the in-memory store object first. If the repository has saved input for
     * this store, getStoreStatusCode is called with that input and the store; otherwise only an
     * error is logged.
     */
    private fun saveNGSCookie(store: StoreFrontStore, cookie: String) {
        store.sessionToken = cookie
        val checkNglogin = storeRepository.getStoreInput(store.storeId)
        if (checkNglogin != null) {
            storeRepository.getStoreStatusCode(checkNglogin.userInput, store)
            logger.debug(TunnelUtility.TAG, "NGS details saved successfully")
        } else
            logger.error(TunnelUtility.TAG, "StoreWrapper is null, couldn't save NGS details")
    }

    private fun fetchNGSCookie(store: StoreFrontStore): Observable<String> {
        return ngsSessionService.fetchNgsDetails(store)   //Fetch cookie from store
            .flatMap { cookie ->
                saveAndEmitNGSCookie(store, cookie, this)
            }
    }

    private fun getStoredAAACCookie(store: StoreFrontStore): Observable<String> {
        return Observable.create { source ->
            emitStoredAAACCookie(store, source)
        }
    }

    /**
     * true goes to the network; false uses the saved token and fails with NoDataError when there
     * is none.
     */
    private fun getAAACCookie(store: StoreFrontStore, fetchFreshToken: Boolean): Observable<String> {
        return if (fetchFreshToken) fetchNGSCookie(store)
        else getStoredAAACCookie(store)
    }

    private fun getWebSaaSPolicyDocumentFromDatabase(storeId: String): Observable<WebSaaSPolicyDocument> {
        return Observable.create { source ->
            emitWebSaaSPolicy(storeId, this, source)
        }
    }

    /**
     * zipWith pairs the first cookie with the first policy, and an error from either source fails
     * the whole stream. Example: saved token "abc" plus a stored policy yields one Pair("abc",
     * policy).
     */
    private fun getAAACCookieWithPolicy(store: StoreFrontStore, fetchFreshToken: Boolean): Observable<Pair<String, WebSaaSPolicyDocument>> {
        return getAAACCookie(store, fetchFreshToken)
                .zipWith(getWebSaaSPolicyDocumentFromDatabase(store.storeId)) { cookie, policy ->
                    cerateTunnelPair(cookie, policy)
                }
    }

    /**
     * Used on session expiry: a fresh cookie is fetched and saved onto the store, and the success
     * path only logs.
     */
    private fun fetchAndSaveAAAC() {
        val store = StoreShortcutHelper.findFtaStore(storeRepository)
        if (store != null) {
            // The network fetch runs on the IO scheduler and the result is observed on the main
            // thread; errors in this chain are logged.
            fetchNGSCookie(store)
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe({ cookie ->
                    onAAACFetched(cookie, this)
                }, { error ->
                    logger.error(TunnelUtility.TAG, "fetchAndSaveAAAC failed: ${error.stackTraceToString()}")
                })
        } else
            logger.error(TunnelUtility.TAG, "fetchAndSaveAAAC failed as CitrixStoreFront is null")
    }

    /**
     * state is set to STARTED at once. Without a store the method fails synchronously; otherwise
     * the outcome arrives later on the main thread through onTunnelPair or onTunnelError.
     */
    fun startTunnel(fetchFreshToken: Boolean) {
        state = TunnelState.STARTED
        logger.debug(TunnelUtility.TAG, "TunnelInitializer.startTunnel() called")

        val store = StoreShortcutHelper.findFtaStore(storeRepository)
        if (store != null) {
            getAAACCookieWithPolicy(store, fetchFreshToken)
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe({ pair ->
                    onTunnelPair(pair, this)
                }, { error ->
                    onTunnelError(error, this)
                })
        } else {
            logger.error(TunnelUtility.TAG, "startTunnel failed as CitrixStoreFront is null")
            val listener = listener.get()
            state = TunnelState.FAILED
            listener?.onFailed()
        }
    }

    /**
     * Ends the TunnelHandler subscription made in tunnelInternal.
     */
    fun dispose() {
        disposable?.dispose()
    }

    /**
     * Uses the saved session token rather than fetching a new one.
     */
    fun start() {
        startTunnel(false)
    }

    enum class TunnelState {
        NOT_REQUIRED,
        STARTED,
        TUNNELLED,
        FAILED
    }

    /**
     * Implementations receive onFailed from the startTunnel chain on the main thread. All three
     * methods may also come from the TunnelHandler observer.
     */
    interface TunnelCallback {
        fun onSuccess()
        fun onFailed()
        fun onSessionExpired()
    }
}
