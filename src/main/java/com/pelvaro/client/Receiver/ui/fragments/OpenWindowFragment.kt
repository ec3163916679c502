package com.pelvaro.client.Receiver.ui.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.ActionMode
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import analytics.AnalyticsTracker
import app.featureflag.FeatureFlags
import app.security.PermissionRationale
import browser.NavigationListener
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.CommonModules
import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails
import com.pelvaro.client.Receiver.contracts.WebAppHost
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.repository.android.webview.CWebView
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyStore
import com.pelvaro.client.Receiver.ui.downloads.WebViewDownloadManager
import com.pelvaro.client.Receiver.ui.utils.FileChooserHelper
import com.pelvaro.client.Receiver.util.StoreShortcutHelper
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.util.concurrent.CountDownLatch
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * One web window of the in-app web screen (IwsWebViewActivity): a [CWebView] framed by a
 * [BrowserView], driven by its presenter (IwsPresenter, the Koin factory for [WebViewCallbacks]).
 * The page goes through the micro-VPN tunnel when one is asked for and the FTA store holds an
 * unexpired Web and SaaS policy. The hosting activity, a [WindowEventListener], hears when the page
 * is shown (onWindowClosed: the action bar over it goes) and when the window is done (onWindowReady).
 */
class OpenWindowFragment : Fragment(), WebAppHost, NavigationListener, KoinComponent {

    private val logTag = "OpenWindowFragment"

    private val cookieManager: CookieManager by lazy(OpenWindowFragmentCookieManagerProvider(getKoin().rootScope, null, null))
    private val ioScheduler: Scheduler by lazy(OpenWindowFragmentIoSchedulerProvider(getKoin().rootScope, named("defaultIOScheduler"), null))
    private val mainThreadScheduler: Scheduler by lazy(OpenWindowFragmentMainThreadSchedulerProvider(getKoin().rootScope, named("defaultAndroidMainThread"), null))
    private val analyticsTracker: AnalyticsTracker by lazy(OpenWindowFragmentAnalyticsTrackerProvider(getKoin().rootScope, null, null))
    private val webSaaSPolicyStore: WebSaaSPolicyStore by lazy(OpenWindowFragmentWebSaaSPolicyStoreProvider(getKoin().rootScope, null, null))
    private val storeRepository: IStoreRepository by lazy(OpenWindowFragmentStoreRepositoryProvider(getKoin().rootScope, null, null))
    private val featureFlags: FeatureFlags by lazy(OpenWindowFragmentFeatureFlagsProvider(getKoin().rootScope, named(CommonModules.featureFlagManagerName), null))
    private val downloadManager: WebViewDownloadManager by lazy(OpenWindowFragmentDownloadManagerProvider(getKoin().rootScope, named("webviewDownloadManager"), null))
    private val permissionRationale: PermissionRationale by lazy(OpenWindowFragmentPermissionRationaleProvider(getKoin().rootScope, named("androidPermissionHelper"), null))
    private val webSaasPolicyHelper: WebSaasPolicyHelper by lazy(OpenWindowFragmentWebSaasPolicyHelperProvider(getKoin().rootScope, null, null))
    private val fileChooserHelper: FileChooserHelper by inject(named("handleIntentUtils"))
    private val presenter: WebViewCallbacks by inject { parametersOf(this) }

    private lateinit var browserView: BrowserView
    private lateinit var webView: CWebView
    private var url: String? = null
    private var isFTAWebBrowser = false
    private var tunnelRequested = false
    /** The window.open() transport of a window that a page opened, loaded in place of a URL. */
    private var transportMessage: Message? = null
    private var filePathCallback: ValueCallback<Array<Uri?>?>? = null
    private var pendingDownload: (() -> Unit)? = null
    private var tunnelCheck: Disposable? = null

    private val windowEventListener: WindowEventListener?
        get() = activity as? WindowEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_URL)
            isFTAWebBrowser = it.getBoolean(ARG_FTA_WEB_BROWSER)
            tunnelRequested = it.getBoolean(ARG_TUNNEL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_open_window, container, false)
        browserView = view.findViewById(R.id.browserView)
        webView = browserView.webView as CWebView
        browserView.navigationListener = this
        webView.setupClients(presenter, browserView)
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
            download(downloadUrl, userAgent, contentDisposition, mimetype)
        }
        loadWithTunnelDecision()
        return view
    }

    /**
     * The tunnel is decided before anything loads (TunnelledWebView fixes it at the first load):
     * the FTA store's policy is read off the main thread, then the page loads on it.
     */
    private fun loadWithTunnelDecision() {
        tunnelCheck = Single.fromCallable { tunnelRequested && hasValidPolicy() }
            .subscribeOn(ioScheduler)
            .observeOn(mainThreadScheduler)
            .subscribe({ tunnel -> load(tunnel) }, { error ->
                AppLogger.error(logTag, "tunnel check failed: ${error.message}")
                load(false)
            })
    }

    private fun hasValidPolicy(): Boolean {
        val store = StoreShortcutHelper.findFtaStore(storeRepository) ?: return false
        return webSaaSPolicyStore.getPolicy(store.storeId) != null &&
                !webSaasPolicyHelper.isExpired(webSaasPolicyHelper.getStoreValue(store.storeId))
    }

    private fun load(tunnel: Boolean) {
        AppLogger.info(logTag, "loading window, tunnelled: $tunnel")
        webView.setTunnelEnabled(tunnel, null)
        val message = transportMessage
        when {
            message != null -> webView.loadWebViewTransportMessage(message)
            !url.isNullOrEmpty() -> webView.loadUrl(url!!)
            else -> windowEventListener?.onWindowReady()
        }
    }

    /** Goes one page back in the window; false when the window has no page to go back to. */
    fun onBackPressedInWebView(): Boolean {
        if (!webView.canGoBack()) return false
        onLeftNav()
        return true
    }

    private fun download(downloadUrl: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        val activity = requireActivity()
        val start = {
            analyticsTracker.trackEvent("Web_App", "Download")
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            downloadManager.startDownload(downloadUrl, mimetype, userAgent, contentDisposition, activity, storeRepository,
                    isFTAWebBrowser, PackageInfoCompat.getLongVersionCode(info))
        }
        // Public downloads need the storage permission up to Android 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                permissionRationale.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            start()
        } else {
            pendingDownload = start
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRationale.REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != permissionRationale.REQUEST_CODE) return
        val start = pendingDownload
        pendingDownload = null
        if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            start?.invoke()
        } else if (!permissionRationale.shouldShowRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionRationale.showSettingsDialog(requireActivity(), permissionRationale.writeExternalStorage,
                    R.string.web_storage_permission_title, R.string.web_storage_permission_message)
        }
    }

    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean {
        if (!featureFlags.isEnabled(R.string.rfandroid_8456_file_upload)) return false
        @Suppress("UNCHECKED_CAST")
        this.filePathCallback = filePathCallback as ValueCallback<Array<Uri?>?>
        fileChooserHelper.launchFileChooser(FILE_CHOOSER_REQUEST) { intent, requestCode -> startActivityForResult(intent, requestCode) }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            fileChooserHelper.handleFileChooserResult(resultCode, data, filePathCallback)
            filePathCallback = null
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, url: String?) {
        menu.setHeaderTitle(url)
        menu.add(R.string.web_open_link).setOnMenuItemClickListener {
            url?.let { link -> launchApp(Intent.ACTION_VIEW, Uri.parse(link)) }
            true
        }
    }

    override fun onActionModeStarted(actionMode: ActionMode) {
        AppLogger.debug(logTag, "text selection started")
    }

    override fun launchApp(action: String, uri: Uri, packageName: String) {
        startActivity(Intent(action, uri).setPackage(packageName))
    }

    override fun launchApp(action: String, uri: Uri) {
        startActivity(Intent(action, uri))
    }

    override fun isAppInstalled(action: String, uri: Uri): Boolean =
        Intent(action, uri).resolveActivity(requireContext().packageManager) != null

    override fun hasPendingRequest(): Boolean = browserView.isLoading

    /**
     * A window left with no page of its own (its load went to another app, or was refused) goes
     * back to the page before, or is done.
     */
    override fun reset() {
        val current = webView.url
        if (current.isNullOrEmpty() || current == "about:blank") {
            if (!onBackPressedInWebView()) onClose()
        }
    }

    override fun getCredentials(url: String): NtlmLoginDetails? = askUser<NtlmLoginDetails> { answer ->
        val context = requireContext()
        val user = EditText(context).apply { setHint(R.string.web_login_user_name) }
        val password = EditText(context).apply {
            setHint(R.string.web_login_password)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val fields = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(user)
            addView(password)
        }
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.web_login_title, url))
            .setView(fields)
            .setPositiveButton(R.string.ok) { _, _ -> answer(NtlmLoginDetails(user.text.toString(), password.text.toString())) }
            .setNegativeButton(R.string.cancel, null)
    } ?: NtlmLoginDetails(null, null)

    override fun acceptSslCertificate(url: String, certificate: SslCertificate): Boolean = askUser<Boolean> { answer ->
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.web_cert_prompt_title)
            .setMessage(getString(R.string.web_cert_prompt_message, url, certificate.issuedBy?.dName))
            .setPositiveButton(R.string.web_cert_prompt_continue) { _, _ -> answer(true) }
            .setNegativeButton(R.string.cancel, null)
    } ?: false

    /**
     * Asks the user on the main thread and waits for the answer; the web view's clients call from
     * their IO thread. Null when the dialog is dismissed without an answer.
     */
    private fun <T> askUser(build: (answer: (T) -> Unit) -> AlertDialog.Builder): T? {
        val answered = CountDownLatch(1)
        var result: T? = null
        mainThreadScheduler.scheduleDirect {
            if (!isAdded) {
                answered.countDown()
                return@scheduleDirect
            }
            build { result = it }
                .setOnDismissListener { answered.countDown() }
                .show()
        }
        answered.await()
        return result
    }

    override fun onPageStartUrl(url: String?) {
        AppLogger.debug(logTag, "page started: $url")
    }

    override fun onPageFinishedUrl(url: String?) {
        windowEventListener?.onWindowClosed()
    }

    override fun onClose() {
        windowEventListener?.onWindowReady()
    }

    override fun onLeftNav() {
        webView.goBack()
    }

    override fun onRightNav() {
        webView.goForward()
    }

    override fun onDestroyView() {
        tunnelCheck?.dispose()
        // Keeps the window's sign-in cookies for the next web window.
        cookieManager.flush()
        webView.destroy()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_FTA_WEB_BROWSER = "isFTAWebBrowser"
        private const val ARG_TUNNEL = "tunnel"
        private const val FILE_CHOOSER_REQUEST = 1002

        /**
         * A window for the given URL, or for a page's window.open() transport message; downloads
         * carry the FTA store's session when [isFTAWebBrowser], and the page is tunnelled when
         * [tunnel] and the store's policy allows it.
         */
        @JvmStatic
        fun newInstance(url: String?, message: Message?, isFTAWebBrowser: Boolean, tunnel: Boolean): OpenWindowFragment {
            val fragment = OpenWindowFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_URL, url)
                putBoolean(ARG_FTA_WEB_BROWSER, isFTAWebBrowser)
                putBoolean(ARG_TUNNEL, tunnel)
            }
            fragment.transportMessage = message
            return fragment
        }
    }
}
