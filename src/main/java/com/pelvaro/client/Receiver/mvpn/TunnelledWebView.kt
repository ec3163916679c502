package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.os.Message
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import ui.attrs.AttrIds
import com.pelvaro.browserview.ui.BrowserWebView
import com.pelvaro.client.Receiver.common.Logger
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

open class TunnelledWebView : BrowserWebView, TunnelInitializer.TunnelCallback, KoinComponent {
    /**
     * Whether tunnelling is requested, read from the layout attributes or set through [setTunnelEnabled].
     * Default value is false.
     */
    private var tunnelEnabled: Boolean = false

    /**
     * TunnelledWebView can use root scoped tunnel initializer to enable tunnel.
     */
    private lateinit var tunnelInitializer: TunnelInitializer

    /**
     * Web view client to be used for web view.
     */
    private var webViewClient: WebViewClient? = null
    val loaderHelper: LoaderHelper?
        get() = mLoaderHelper

    /**
     * This implementation of load creates a [LoaderHelper] instance which is responsible for
     * initiating the loading when tunnel setup is complete. The general convention for the load
     * methods is that each corresponds to a [LoaderHelper] implementation @see onSuccess of [TunnelInitializer.TunnelCallback]
     *
     * Any subsequent loading calls will replace mLoaderHelper.
     */
    private var mLoaderHelper: LoaderHelper? = null

    /**
     * Interface through which callback regarding the expiry of tunnel is launched.
     */
    private var tunnelExpiryListener: TunnelExpiryListener? = null
    // This is introduced to indicate whether the webview is setup for tunnelling or not,
    // so that we can skip further enabling of webview for tunnelling in further calls.
    var tunnelStarted = false
    // Whether tunnelling can be used, determined once on initialization.

    private var tunnelAvailable = false
    private val logger: Logger by inject()

    /**
     * Called when the tunnel has been established; dispatches the pending load.
     */
    override fun onSuccess() {


        logger.info(
            TAG,
            "TunnelWebView : Tunnel is successfully established"
        )


        // If no load was requested yet, load() returns early and the next load call dispatches
        // directly in TUNNELLED state.
        load()
    }

    /**
     * Called when the tunnel couldn't be established; the pending load runs without it.
     */
    override fun onFailed() {


        logger.error(
            TAG,
            "TunnelWebView : Tunnel couldn't be established"
        )


        // A failed tunnel still runs the pending load, untunnelled, through the FAILED branch of
        // load().
        load()
    }

    /**
     * Enables tunnelling for the given WebView and its client, unless it is already enabled.
     *
     * @param view and its client to be tunneled
     */
    fun enableWebViewTunnelIfRequired(
        view: WebView?,
        client: WebViewClient?
    ) {

        if (tunnelStarted) {
            logger.debug(
                TAG,
                "TunnelWebView.enableWebViewTunnelIfRequired(), Tunnelling is already enabled for the WebView"
            )
        } else {
            logger.debug(
                TAG,
                "TunnelWebView.enableWebViewTunnelIfRequired(), Enabling WebView for tunnelling"
            )

            // Records whether enabling succeeded, so a false result lets the next TUNNELLED load
            // try again, while true makes later calls skip it.
            tunnelStarted =
                TunnelUtility.enableWebViewTunnel(getContext()!!, view!!, client)
        }
    }

    // From TunnelCallback. At some point in time after onSuccess tunnelling might be lost.
    // The tunnelling isn't reapplied internally, so the client is notified instead.
    /**
     * This call back method will be invoked on occurrence of tunnel expiry.
     */
    override fun onSessionExpired() {


        logger.info(
            TAG,
            "TunnelWebView : Tunnel is expired"
        )


        // Without a listener, expiry is only logged; the tunnel is not re-established here.
        if (tunnelExpiryListener != null) {
            tunnelExpiryListener!!.onTunnelExpired()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        readAttributes(context, attrs, defStyleAttr, 0)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs, 0, 0)
        init(context)
    }

    private fun init(context: Context) {
        // Read once; later changes in tunnel availability are not picked up by this view.
        tunnelAvailable = TunnelUtility.canTunnel()


        // Using tunnel service here
        tunnelInitializer =
            getKoin().rootScope.get(
                qualifier = named("tunnelInitializerName")
            ) { parametersOf(context,this) }
        // readAttributes runs before init, so a tunnelEnabled attribute from the layout starts the
        // tunnel here, with no load pending yet.
        if (tunnelAvailable && tunnelEnabled) {


            logger.debug(TAG, "TunnelledWebView.init(), Tunnel started from constructor")


            tunnelInitializer.start()
        }
    }

    /**
     * We are reading the attributes from the attribute set.
     *
     * @param context      android context.
     * @param attrs        attributeSet.
     * @param defStyleAttr The attribute holding the default style, 0 for none.
     * @param defStyleRes  The resource identifier of the default style, 0 for none.
     */
    private fun readAttributes(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) {
        if (attrs != null) {
            // Initializes it using get obtain style attributes
            val attributeArray = context.theme.obtainStyledAttributes(
                attrs, AttrIds.attrIds, defStyleAttr, defStyleRes
            )
            try {
                // Here are the different attributes that we are using
                tunnelEnabled = attributeArray.getBoolean(0, false)
            } finally {
                // TypedArray must be recycled even if reading fails, hence the finally block.
                attributeArray.recycle()
            }
        }
    }

    private fun load() {
        // Nothing to dispatch when the tunnel settles before any load call.
        if (mLoaderHelper == null) {


            logger.debug(
                TAG,
                "TunnelledWebView.load(), Not loading, mLoaderHelper is null"
            )


            return
        }
        val state = tunnelInitializer.state


        logger.info(
            TAG,
            "TunnelledWebView.load(), tunnelState : " + state + ", canTunnel : " + tunnelAvailable
        )


        // Any state other than FAILED, NOT_REQUIRED or TUNNELLED does nothing here; the pending
        // helper stays in mLoaderHelper and onSuccess or onFailure calls load() again once the
        // tunnel settles.
        when (state) {
            TunnelInitializer.TunnelState.FAILED, TunnelInitializer.TunnelState.NOT_REQUIRED -> dispatchLoader()
            TunnelInitializer.TunnelState.TUNNELLED -> {
                // Configure the web view for tunnelling before dispatching the load.
                enableWebViewTunnelIfRequired(this, webViewClient)
                dispatchLoader()
            }
            // If a tunnel is being created, defer the call to load until tunnel has been created
            // TunnelInitializer.TunnelCallback calls #load().
            else -> {
            }
        }
    }

    private fun dispatchLoader() {
        // Each helper maps to the super method it stands for; calling super avoids re-entering the
        // overrides, which would replace mLoaderHelper and loop back into load().
        when (mLoaderHelper) {
            is DataLoaderHelper -> {
                val helper = mLoaderHelper as DataLoaderHelper
                super.loadData(helper.mData, helper.mimeType, helper.encoding)
            }
            is DataWithBaseUrlLoaderHelper -> {
                val helper = mLoaderHelper as DataWithBaseUrlLoaderHelper
                super.loadDataWithBaseURL(
                    helper.baseUrl, helper.mData, helper.mimeType,
                    helper.encoding, helper.historyUrl
                )
            }
            is UrlLoaderHelper -> {
                val helper = mLoaderHelper as UrlLoaderHelper
                super.loadUrl(helper.mUrl)
            }
            is UrlWithHeadersLoaderHelper -> {
                val helper = mLoaderHelper as UrlWithHeadersLoaderHelper
                super.loadUrl(helper.mUrl, helper.mAdditionalHttpHeaders)
            }
            is TransportMessageLoaderHelper -> {
                // We can't load a webview transport message more than once as it will be bound to a new webview
                // everytime.
                val helper = mLoaderHelper as TransportMessageLoaderHelper
                // A transport Message can be sent only once and binds the view it carries, so a
                // repeated onSuccess/onFailure or TUNNELLED load must not resend it; the
                // dispatched flag on the stored helper guards that.
                if (helper.webViewTransportResult.obj != null && !helper.dispatched) {
                    (helper.webViewTransportResult.obj as WebView.WebViewTransport).webView = this
                    helper.dispatched = true
                    helper.webViewTransportResult.sendToTarget()
                }
            }
        }
    }

    override fun destroy() {
        super.destroy()
        // The initializer is disposed after the WebView itself is destroyed; it is assigned in
        // init, so both constructors guarantee it is set here.
        tunnelInitializer.dispose()
    }

    /**
     * This will allow adding tunnelled client to a web view.
     *
     * @param client web view client which will be added.
     */
    override fun setWebViewClient(client: WebViewClient) {


        logger.debug(
            TAG,
            "TunnelledWebView.setWebViewClient(), Setting TunnelledWebViewClient"
        )


        // The caller's client is wrapped, and the wrapper is kept so tunnelling can be enabled
        // with it later.
        webViewClient = TunnelledWebViewClient(client)
        super.setWebViewClient(webViewClient!!)
    }

    /**
     * A MVPN related helper, [TunnelledWebView.isTunnelAvailable], telling whether tunnelling can be used.
     *
     * @return true if MVPN is present in the system
     */
    protected val isTunnelAvailable: Boolean
        protected get() = tunnelAvailable
    /**
     * Reads straight from the initializer, so it reflects the current state rather than a cached
     * value.
     */
    internal val tunnelState: TunnelInitializer.TunnelState
        get() = tunnelInitializer.state

    /**
     * When set to true, loading is deferred until the tunnel has been set up.  On failure to
     * setup the tunnel the load runs as normal. Has no effect once a load has been requested.
     *
     * @param enabled  when to set up a tunnel or not.
     * @param callback notified when the tunnel expires.
     */
    fun setTunnelEnabled(enabled: Boolean, callback: TunnelExpiryListener?) {
        tunnelExpiryListener = callback
        // Once a load is requested the tunnel decision is fixed, so the listener is still stored
        // but enabling is refused; a load already deferred on a starting tunnel would otherwise be
        // unaffected anyway.
        if (mLoaderHelper != null) {
            logger.error(
                TAG,
                "setTunnelEnabled shouldn't be called after LoaderHelper has been initialized"
            )

            return
        }
        tunnelEnabled = enabled
        if (tunnelEnabled && tunnelAvailable) {
            tunnelInitializer.start()
        }
    }

    /**
     * Enables loading by initializing an instances of the appropriate [LoaderHelper] type. The
     * tunnel initializer checks tunnel state and dispatches the load when tunnel has been configured
     */
    override fun loadUrl(url: String) {


        logger.debug(
            TAG,
            "TunnelledWebView.loadUrl(), creating UrlLoaderHelper"
        )


        // Replaces any pending helper, so only the most recent load request runs when the tunnel
        // settles.
        mLoaderHelper = UrlLoaderHelper(url)
        load()
    }

    /**
     * Enables loading by initializing an instances of the appropriate [LoaderHelper] type. The
     * tunnel initializer checks tunnel state and dispatches the load when tunnel has been configured
     */
    override fun loadData(data: String, mimeType: String?, encoding: String?) {


        logger.debug(
            TAG,
            "TunnelWebView.loadData(), creating DataLoaderHelper"
        )


        mLoaderHelper = DataLoaderHelper(data, mimeType, encoding)
        load()
    }

    /**
     * Enables loading by initializing an instances of the appropriate [LoaderHelper] type. The
     * tunnel initializer checks tunnel state and dispatches the load when tunnel has been configured
     */
    override fun loadDataWithBaseURL(
        baseUrl: String?, data: String, mimeType: String?, encoding: String?,
        historyUrl: String?
    ) {


        logger.debug(
            TAG,
            "TunnelWebView.loadDataWithBaseURL(), creating DataWithBaseUrlLoaderHelper"
        )


        mLoaderHelper = DataWithBaseUrlLoaderHelper(
            baseUrl, data, mimeType, encoding,
            historyUrl
        )
        load()
    }

    /**
     * Enables loading by initializing an instances of the appropriate [LoaderHelper] type. The
     * tunnel initializer checks tunnel state and dispatches the load when tunnel has been configured
     */
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {


        logger.debug(
            TAG,
            "TunnelWebView.loadUrl(), creating UrlWithHeadersLoaderHelper"
        )


        mLoaderHelper = UrlWithHeadersLoaderHelper(url, additionalHttpHeaders)
        load()
    }

    /**
     * Enables loading by initializing an instances of the appropriate [LoaderHelper] type. The
     * tunnel initializer checks tunnel state and dispatches the load when tunnel has been configured
     */
    fun loadWebViewTransportMessage(message: Message) {


        logger.debug(
            TAG,
            "TunnelWebView.loadWebViewTransportMessage(),creating TransportMessageLoaderHelper"
        )


        // Starts undispatched; the flag is flipped by dispatchLoader after the transport view is
        // set.
        mLoaderHelper = TransportMessageLoaderHelper(message, false)
        load()
    }

    /**
     * Interface definition for a callback to be invoked when the tunnel expires.
     */
    interface TunnelExpiryListener {
        /**
         * This call back method will be invoked on occurrence of tunnel expiry.
         */
        fun onTunnelExpired()
    }

    interface LoaderHelper
    class UrlLoaderHelper(val mUrl: String) : LoaderHelper
    class DataLoaderHelper(
        val mData: String,
        val mimeType: String?,
        val encoding: String?
    ) : LoaderHelper

    class DataWithBaseUrlLoaderHelper(
        val baseUrl: String?,
        val mData: String,
        val mimeType: String?,
        val encoding: String?,
        val historyUrl: String?
    ) : LoaderHelper

    class UrlWithHeadersLoaderHelper(val mUrl: String, val mAdditionalHttpHeaders: Map<String, String>) : LoaderHelper
    /**
     * dispatched is mutable because the same helper may reach dispatchLoader more than once.
     */
    class TransportMessageLoaderHelper(val webViewTransportResult: Message, var dispatched: Boolean) : LoaderHelper

    companion object {
        /**
         * TAG used for logging or debugging.
         */
        private const val TAG = "MVPN-Workspace"
    }
}
