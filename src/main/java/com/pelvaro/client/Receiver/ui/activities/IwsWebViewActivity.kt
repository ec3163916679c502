/*
 * Hosts an OpenWindowFragment that loads the URL passed in the launching intent below a top
 * content margin, and finishes once the fragment reports the window ready. On API 26+ with
 * pipEnabled, a PipHelper implementation is built that hides the toolbar, registers a
 * "finish_pip_activity" receiver and enters picture-in-picture. Back presses and leave hints go
 * through tryEnterPipMode before the default handling. Leaving PiP restores the toolbar,
 * unregisters the receiver and records whether a launcher task exists for onWindowReady to use.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.ui.fragments.OpenWindowFragment
import com.pelvaro.client.Receiver.ui.fragments.WindowEventListener
import com.pelvaro.client.Receiver.util.AppLog
import display.PipHelper

/**
 * Activity to show IWS web views
 */
class IwsWebViewActivity : BaseActivity(), WindowEventListener {

    private val tag = "IwsWebViewActivity"

    /**
     * Captured when the activity is constructed and used only for the fragment transaction in
     * addOpenWindowFragment.
     */
    private val fragmentManager: FragmentManager = supportFragmentManager

    /**
     * Read from the urlExtraKey extra in onCreate and handed to the fragment unchanged, so it is
     * null when the extra is missing.
     */
    private var url: String? = null

    /**
     * Assigned in onCreate through addOpenWindowFragment; onBackPressed reads it without a check.
     */
    lateinit var openWindowFragment: OpenWindowFragment

    /**
     * Stays null unless pipEnabled holds on API 26+, so every pipCallbacks?. call is then a no-op.
     */
    private var pipCallbacks: PipHelper? = null

    /**
     * Set when leaving PiP to whether a launcher task exists; onWindowReady uses it to bring
     * launcher tasks forward before finishing.
     */
    private var shouldRemoveTask = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra(urlExtraKey)
        val target: FrameLayout = findViewById(R.id.content_frame)
        layoutInflater.inflate(R.layout.activity_iws_web_view, target)
        applyCloudActionBarMargin()
        addOpenWindowFragment()
        if (pipEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupPipCallbacks();
        }
    }

    private fun setupPipCallbacks() {
        pipCallbacks = object : PipHelper {
            override fun getView(): View {
                return findViewById<BrowserView>(R.id.browserView)
            }

            override fun getImageView(): ImageView {
                return findViewById(R.id.pipImageView)
            }

            // Resolves the theme's actionBarSize to pixels, e.g. 56dp at density 2.0 gives 112;
            // returns 0 if the attribute does not resolve.
            override fun getTopOffset(): Int {
                val value = TypedValue()
                var topOffset = 0;
                if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
                    topOffset = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
                }
                return topOffset
            }

            override fun prepareForPip() {
                actionBar?.hide()
                findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
                // Lets a "finish_pip_activity" broadcast close the activity while in PiP; it is
                // unregistered on leaving PiP or in onDestroy.
                registerReceiver(finishPipReceiver, IntentFilter("finish_pip_activity"))
            }

            override fun setPipParams(params: PictureInPictureParams) {
                enterPictureInPictureMode(params)
            }
        }
    }

    private fun applyCloudActionBarMargin() {
        val browserNavBarMargin = resources.getDimensionPixelOffset(R.dimen.store_web_activity_cloud_action_bar_top_margin)
        setContentTopMargin(browserNavBarMargin)
    }

    private fun addOpenWindowFragment() {
        // No back stack entry is added, so a back press never pops this fragment and is handled in
        // onBackPressed instead.
        val fragmentTransaction = fragmentManager.beginTransaction().disallowAddToBackStack()
        openWindowFragment = OpenWindowFragment.newInstance(url, null, true, true)
        fragmentTransaction.add(R.id.coordinatorLayout, openWindowFragment)
        fragmentTransaction.commit()
    }

    /**
     * Does nothing if there is no support action bar or it is already hidden; otherwise hides it
     * and drops the margin set by applyCloudActionBarMargin.
     */
    override fun onWindowClosed() {
        val actionBar: ActionBar? = supportActionBar
        actionBar?.let {
            if (!it.isShowing) {
                return
            }
            it.hide()
            resetContentMargin()
        }
    }

    override fun onWindowReady() {
        if (pipEnabled && shouldRemoveTask) {
            pipCallbacks?.moveLauncherTasksToFront(getSystemService(ACTIVITY_SERVICE) as ActivityManager)
        }
        this.finish()
    }

    override fun onBackPressed() {
        // The web view gets first claim on back; only when it cannot go back is the PiP path or
        // the default back tried.
        if (openWindowFragment.onBackPressedInWebView()) {
            AppLog.info(tag, "back press used to go back in webView")
        } else {
            if (tryEnterPipMode(false)) return
            super.onBackPressed()
        }
    }

    public override fun onUserLeaveHint() {
        if (tryEnterPipMode(false)) return
        super.onUserLeaveHint()
    }

    /**
     * Returns true, consuming the caller's event, only when pipEnabled holds, the API is 26+ and
     * PipHelper reports an app in PiP mode; it then restores state, first tagging the status when
     * entered from the menu.
     */
    fun tryEnterPipMode(isEntryFromMoreOptionsMenu: Boolean): Boolean {
        if (pipEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PipHelper.helper.isAnyAppInPipMode(this)) {
            if (isEntryFromMoreOptionsMenu) {
                pipCallbacks?.updateStatus("Web_App_More_Options");
            }
            pipCallbacks?.restoreState();
            return true
        } else {
            AppLog.info(tag, "Pip feature disabled, hence falling back to normal flow")
        }
        return false
    }

    public override fun onDestroy() {
        PipHelper.setAnyAppInPipMode(this, false)
        // The receiver is still registered if the activity is destroyed while in PiP mode.
        try {
            unregisterReceiver(finishPipReceiver)
        } catch (e: IllegalArgumentException) {
            // Not registered, nothing to release.
        }
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        if (isInPictureInPictureMode) {
            PipHelper.setAnyAppInPipMode(this, true)
        } else {
            actionBar?.show()
            var toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar?.visibility = View.VISIBLE
            PipHelper.setAnyAppInPipMode(this, false)
            try {
                unregisterReceiver(finishPipReceiver)
            } catch (e: Exception) {
                AppLog.error(tag, "unregisterReceiver failed : $e")
            }
            pipCallbacks?.updateStatus("Web_App");
            // Falls back to false when pipCallbacks is null.
            shouldRemoveTask = pipCallbacks?.hasLauncherTask(getSystemService(ACTIVITY_SERVICE) as ActivityManager) ?: false

            // The CREATED state means the activity is already stopped, so the whole task is
            // removed rather than left behind.
            if (lifecycle.currentState == Lifecycle.State.CREATED) {
                finishAndRemoveTask()
            }
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    var finishPipReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "finish_pip_activity") {
                this@IwsWebViewActivity.finish()
            }
        }
    }

    public override fun onStop() {
        super.onStop()
    }

    companion object {
        /**
         * Key under which callers must put the URL extra that onCreate reads.
         */
        val urlExtraKey = "URL"
    }
}
