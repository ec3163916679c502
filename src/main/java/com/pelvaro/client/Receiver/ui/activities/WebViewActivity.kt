/*
 * Shows a web page in a WebView, taking the URL and action-bar title from the launching intent and
 * keeping every link inside the same view. A progress view is shown when loading starts and hidden
 * when a page finishes. When pipEnabled is set and the API level is 26 or higher, an anonymous
 * PipHelper is created and handed the views and layout changes it needs; its setPipParams is what
 * calls enterPictureInPictureMode. Entering PiP strips the toolbar spacing and registers a
 * broadcast receiver that finishes the activity. Leaving PiP restores the spacing, unregisters
 * that receiver, and updates the PiP state kept by PipHelper's static methods.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.util.AppLog
import display.PipHelper

class WebViewActivity : BaseActivity() {
    /**
     * Stays null unless onCreate met the PiP conditions, so each ?. call on it does nothing in
     * that case.
     */
    private var pipController: PipHelper? = null
    /**
     * Holds the result of hasLauncherTask, recorded when PiP mode ends; handleOnBackPress reads it
     * to decide whether to call moveLauncherTasksToFront before finishing.
     */
    private var inPictureInPicture = false
    private val TAG2 = "WebViewActivity"

    /**
     * Registered only in prepareForPip and unregistered when PiP mode ends, so the finish
     * broadcast closes the activity only while it is prepared for PiP.
     */
    private val pipFinishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "finish_pip_activity") {
                finish()
            }
        }
    }

    private fun initPipController() {
        pipController = object : PipHelper {

            override fun getImageView(): ImageView {
                return findViewById<ImageView>(R.id.pipImageView)
            }

            override fun setPipParams(params: PictureInPictureParams) {
                enterPictureInPictureMode(params)
            }

            override fun getView(): View {
                return findViewById<WebView>(R.id.webViewOnlineHelp)
            }

            override fun getTopOffset(): Int {
                return 0
            }

            // Hides the action bar and zeroes the root padding and coordinator top margin so the
            // PiP window holds only content; the exit branch of onPictureInPictureModeChanged
            // undoes each of these changes.
            override fun prepareForPip() {
                supportActionBar?.hide()
                val rootLayout = findViewById<FrameLayout>(R.id.rootLayout)
                rootLayout.setPadding(0, 0, 0, 0)

                // The cast requires the coordinatorLayout view to sit inside a CoordinatorLayout,
                // and throws ClassCastException otherwise.
                val params =
                    findViewById<FrameLayout>(R.id.coordinatorLayout).layoutParams as CoordinatorLayout.LayoutParams
                params.topMargin = 0
                findViewById<FrameLayout>(R.id.coordinatorLayout).layoutParams = params

                registerReceiver(pipFinishReceiver, IntentFilter("finish_pip_activity"))
            }
        }
    }

    private var webView: WebView? = null

    private fun setupWebView() {
        webView = findViewById(R.id.webViewOnlineHelp)

        // Must be set before loadUrlFromIntent runs, or onPageFinished would not hide the progress
        // view.
        webView?.webViewClient = OnlineHelpWebViewClient()

        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
    }

    inner class OnlineHelpWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Loads every requested URL in this same WebView and returns true to cancel the
            // original navigation, so links never open outside the activity.
            view.loadUrl(request.url.toString())
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            onLoadingChanged(false)
        }
    }

    /**
     * Returns true only when the TITLE extra differs from the Help string, PiP is enabled, the API
     * level is 26 or higher, and isAnyAppInPipMode reports true; restoreState is called in that
     * case, and the caller then skips its default behavior.
     */
    fun tryEnterPictureInPicture(): Boolean {
        if(intent.getStringExtra("TITLE") != getString(R.string.Help) && pipEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(PipHelper.isAnyAppInPipMode(this)) {
                pipController?.restoreState()
                return true
            }
        }
        return false
    }

    /**
     * Returns the same instance that prepareForPip registers, since unregistering needs that exact
     * object.
     */
    fun getPipFinishReceiver():BroadcastReceiver {
        return pipFinishReceiver
    }

    override fun onUserLeaveHint() {
        if (!tryEnterPictureInPicture()) {
            super.onUserLeaveHint()
        }
    }

    override fun onBackPressed() {
        if (!tryEnterPictureInPicture()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentFrameLayout = findViewById<FrameLayout>(R.id.content_frame)
        // The help layout is inflated into content_frame here, so the view lookups in setupWebView
        // and in the PiP callbacks work only after this line.
        layoutInflater.inflate(R.layout.activity_web_online_help, contentFrameLayout)
        setupToolbarWithBackIcon("white")
        setupActionBar()
        if (pipEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initPipController()
        }
        // setupWebView must run before loadUrlFromIntent, which dereferences webView with !!.
        setupWebView()
        loadUrlFromIntent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (intent != null && intent.hasExtra("IS_OVERFLOW_ICON_SHOW") && intent.getBooleanExtra(
                "IS_OVERFLOW_ICON_SHOW",
                false
            )
        ) {
            menuInflater.inflate(R.menu.online_help_nav_menu, menu)
        }
        // Returns true even when no menu was inflated, so the menu is still shown and may be
        // empty.
        return true
    }

    /** Shows the spinner over the page while it loads. */
    private fun onLoadingChanged(loading: Boolean) {
        findViewById<View>(R.id.webViewProgress)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Shows the progress view first; without a URL extra nothing loads, and the view stays
     * visible.
     */
    fun loadUrlFromIntent() {
        onLoadingChanged(true)

        if (intent != null && intent.hasExtra("URL")) {
            val url = intent.getStringExtra("URL")
            webView!!.loadUrl(url!!)
        }
    }

    /**
     * Steps back through web history first, and only finishes the activity when the history is
     * empty.
     */
    private fun handleOnBackPress() {
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            if(pipEnabled && inPictureInPicture) {
                pipController?.moveLauncherTasksToFront(getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            }
            finish()
        }
    }

    override fun handleMenuItem(itemId: Int): Boolean {
        if (itemId == R.id.feedbackIdeas) {
            launcher.ActivityLauncher.start(this, Intent(this, ReceiverModule.getFeedbackActivityClass()))
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar Up arrow goes through handleOnBackPress instead of onBackPressed, so it
            // moves back through web pages rather than trying PiP.
            android.R.id.home -> {
                handleOnBackPress()
                true
            }

            R.id.feedbackIdeas -> handleMenuItem(item.itemId)
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration?
    ) {
        //update UI when picture in picture mode is changed
        if (isInPictureInPictureMode) {
            PipHelper.setAnyAppInPipMode(this, true)
            val pipImageView = findViewById<ImageView>(R.id.pipImageView)
            pipImageView.visibility = View.VISIBLE
        } else {
            supportActionBar?.show()
            val scale: Float = resources.displayMetrics.density

            // Converts 40 dp to pixels and adds 0.5 so toInt rounds to the nearest pixel: at
            // density 3.0, 120 + 0.5 gives 120, and at 2.75, 110 + 0.5 gives 110.
            val top = (TOOLBAR_HEIGHT_DP * scale + ROUNDING_OFFSET).toInt()
            val rootLayout = findViewById<FrameLayout>(R.id.rootLayout)
            rootLayout.setPadding(0, top, 0, 0)

            val params =
                findViewById<FrameLayout>(R.id.coordinatorLayout).layoutParams as CoordinatorLayout.LayoutParams
            // Keeps fractional density: at 420 dpi, 420 / 160 = 2.625, so the margin
            // is 294 px.
            params.topMargin = (resources.displayMetrics.densityDpi / 160f * 112).toInt()
            findViewById<FrameLayout>(R.id.coordinatorLayout).layoutParams = params
            val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            if (toolbar != null) {
                toolbar.visibility = View.VISIBLE
            }
            PipHelper.setAnyAppInPipMode(this, false)
            val pipImageView = findViewById<ImageView>(R.id.pipImageView)
            pipImageView.visibility = View.GONE
            pipController?.updateStatus("Web_App")
            inPictureInPicture = pipController?.hasLauncherTask(getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager) ?: false
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if PiP started without prepareForPip; the error is only
            // logged.
            try {
                unregisterReceiver(pipFinishReceiver)
            } catch (e : Exception){
                AppLog.error(TAG2, "unregisterReceiver failed : $e")
            }
            // A state of CREATED means the activity is stopped rather than brought back to the
            // foreground, so the whole task is closed.
            if(lifecycle.currentState == Lifecycle.State.CREATED){
                finishAndRemoveTask()
            }
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    override fun onDestroy() {
        // Resets the PiP flag on every destroy, including a destroy that happens while in PiP,
        // when the exit branch above never ran.
        PipHelper.setAnyAppInPipMode(this, false)
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    fun setupActionBar(){
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                resources.getColor(R.color.workspace_blue_ui)
            )
        )

        // The same TITLE extra is compared with the Help string in tryEnterPictureInPicture, so
        // help pages never take the PiP path.
        if (intent != null && intent.hasExtra("TITLE")) {
            supportActionBar?.setTitle(intent.getStringExtra("TITLE"))
        }
    }

    /**
     * Instance properties are initialized at construction, before onCreate, so these values are
     * ready although they are declared after their use.
     */
    private val TOOLBAR_HEIGHT_DP = 40
    private val ROUNDING_OFFSET = 0.5f
}
