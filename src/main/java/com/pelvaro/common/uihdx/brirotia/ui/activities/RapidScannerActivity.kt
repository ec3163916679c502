/*
 * Shows scanned, cropped items in a three-column grid and forwards scan, delete, clear-all,
 * permission and activity-result events to the object returned by
 * BriroTiaHolder.requireCallbacks(). The grid adapter wraps that object's croppedItems list, so
 * each refresh is notifyDataSetChanged followed by updateEmptyState, which switches between an
 * empty-state text and the grid. Listener objects post these refreshes through a main-looper
 * handler. onCreate builds the views, calls start only on a fresh launch and registers a restore
 * listener, and onStop calls release.
 */
package com.pelvaro.common.uihdx.brirotia.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scan.ScanGridAdapter
import app.ui.binding.CoordinatorBinding
import scancallbacks.ScanListener
import scancallbacks.ScanSession
import scanevents.ScanEventListener
import nordevia.BriroTiaHolder
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

class RapidScannerActivity : AppCompatActivity(), ScanEventListener {
    /**
     * Listener callbacks post their view refreshes through this main-looper handler, so adapter
     * and visibility changes run on the UI thread whichever thread invokes the listener.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    lateinit var binding: CoordinatorBinding
    private lateinit var rapidScannerRecyclerAdapter: ScanGridAdapter
    private lateinit var croppedBitmapEmptyTextView : AppCompatTextView
    lateinit var briroTiaRecyclerView: RecyclerView

    /**
     * Each call returns a new session object, so begin, onActivityResult and onPermissionsResult
     * each get their own instance rather than sharing one.
     */
    private fun createScanListener() = object : ScanSession {
        override fun onConversionSuccess() {
            val activity = this@RapidScannerActivity
            BriroTiaHolder.requireCallbacks().showProgress(true, activity)
            mainHandler.post {
                rapidScannerRecyclerAdapter.notifyDataSetChanged()
                updateEmptyState()
            }
        }

        override fun onConversionFailure() {
            val activity = this@RapidScannerActivity
            BriroTiaHolder.requireCallbacks().showProgress(false, activity)
        }
    }

    /**
     * Used for restored items: it only refreshes the grid and empty state, with no progress
     * display.
     */
    private fun createBitmapListener() = object : ScanListener {
        override fun onItemsRestored() {
            mainHandler.post {
                rapidScannerRecyclerAdapter.notifyDataSetChanged()
                updateEmptyState()
            }
        }
    }

    private fun onScanButtonClick(view: View) {
        BriroTiaHolder.requireCallbacks().begin(this, createScanListener())
    }

    /**
     * Reads croppedItems at call time, so it reflects the list after any add, delete or restore
     * that preceded the refresh.
     */
    private fun updateEmptyState() {
        val items = BriroTiaHolder.requireCallbacks().croppedItems
        val isEmpty = items.isEmpty()
        setEmptyStateVisible(isEmpty)
    }

    /**
     * The two branches cover both values, so exactly one of the text and the grid is shown;
     * INVISIBLE keeps each view's layout space.
     */
    private fun setEmptyStateVisible(visible: Boolean) {
        when {
            visible -> {
                croppedBitmapEmptyTextView.visibility = View.VISIBLE
                briroTiaRecyclerView.visibility = View.INVISIBLE
            }

            !visible -> {
                croppedBitmapEmptyTextView.visibility = View.INVISIBLE
                briroTiaRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * ensures that the views are loaded properly under
     * various configurations of the device.
     *
     */
    private fun referenceViews() {
        // Also runs from onConfigurationChanged, so a configuration change re-inflates the layout
        // and replaces the binding, the adapter and the click listener with new ones over the
        // current croppedItems.
        binding = CoordinatorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Three columns laid out vertically: for example, seven items fill rows of 3, 3 and 1.
        val gridlayoutManager =
            GridLayoutManager(this, 3)
        gridlayoutManager.orientation = LinearLayoutManager.VERTICAL
        briroTiaRecyclerView = binding.cardContent.list
        briroTiaRecyclerView.layoutManager = gridlayoutManager
        val scannedItems = BriroTiaHolder.requireCallbacks().croppedItems
        rapidScannerRecyclerAdapter =
            ScanGridAdapter(scannedItems, this)
        briroTiaRecyclerView.adapter = rapidScannerRecyclerAdapter

        // The card's title view serves as the empty-state message.
        croppedBitmapEmptyTextView = binding.cardContent.title

        updateEmptyState()

        binding.cardContent.actionButton.setOnClickListener { view ->
            onScanButtonClick(view)
        }
    }

    override fun onDelete(id: Int) {
        // The grid is refreshed only when removal succeeds, so an unknown id leaves the
        // display unchanged.
        if (BriroTiaHolder.requireCallbacks().tryHandleRequest(id, this)) {
            rapidScannerRecyclerAdapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    /**
     * The grid is refreshed after forwarding, whatever the request or result code is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scanListener = createScanListener()
        BriroTiaHolder.requireCallbacks()
            .onActivityResult(requestCode, resultCode, data, this, scanListener)
        rapidScannerRecyclerAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        referenceViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        referenceViews()
        // A null bundle means a fresh launch; start is skipped when the activity is recreated from
        // saved state.
        when (savedInstanceState) {
            null -> {
                BriroTiaHolder
                    .requireCallbacks()
                    .start(this)
            }
        }
        // The restore listener is registered on every creation, including recreation from saved
        // state.
        val bitmapListener = createBitmapListener()
        BriroTiaHolder
            .requireCallbacks()
            .setListener(bitmapListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.brirotia_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.clearAllItem -> {
                BriroTiaHolder
                    .requireCallbacks()
                    .clearAll(this)
            }
            else -> {
            }
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage permission request code is forwarded; any other code is ignored after
        // the superclass call.
        when(requestCode){
            BriroTiaHolder.storagePermissionRequestCode ->
                BriroTiaHolder.requireCallbacks().onPermissionsResult(requestCode, permissions, grantResults, this, createScanListener())
        }
    }

    /**
     * release runs on every stop, so it also runs when the activity is only leaving the
     * foreground.
     */
    override fun onStop() {
        super.onStop()
        BriroTiaHolder
            .requireCallbacks()
            .release()
    }
}
