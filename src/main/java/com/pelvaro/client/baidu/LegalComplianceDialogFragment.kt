package com.pelvaro.client.baidu

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import display.DialogInflater
import com.pelvaro.Receiver.droid.ADDVALUEPART.R

/**
 * A [DialogFragment] that displays the legal compliance WebView.
 *
 * Use [LegalComplianceDialogFragment.newInstance] to create a new instance of
 * the legal compliance dialog fragment.
 */
class LegalComplianceDialogFragment : DialogFragment() {

    private lateinit var parentView: View
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var layoutResourceId = 0
    private var legalComplianceHeading: String = ""
    private var legalComplianceUrl: String = ""

    var onAcceptButtonClick: (() -> Unit)? = null

    /**
     * Called to create the fragment's view.
     *
     * - This method is responsible for inflating the layout and attaching it to the fragment's view.
     * - Here, the [WebView] and [ProgressBar] are initialized, and any dynamic UI setup is performed.
     *
     * @param inflater Used to inflate the layout for the fragment's view.
     * @param container The parent view to which the fragment's UI will be attached.
     * @param savedInstanceState Bundle containing the fragment's saved state.
     * @return The root view of the fragment, inflated from [layoutResourceId].
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // layoutResourceId comes from the arguments read in onCreate, which runs before this
        // method; without arguments it stays 0 and the inflate fails.
        parentView = inflater.inflate(layoutResourceId, container, false)
        webView = parentView.findViewById<WebView>(R.id.compliance_page_wv)!!
        progressBar = parentView.findViewById<ProgressBar>(R.id.webview_progress)!!
        // The views must be set up before the buttons are bound, because setupViews assigns the
        // webView and progressBar fields that the clients use.
        setupViews()
        bindButtons()
        return parentView
    }

    /**
     * Called when the fragment's view has been created.
     *
     * - Lets the dialog window draw the system bar backgrounds.
     * - Sets a white status bar color.
     *
     * @param view The root view of the fragment (as returned by [onCreateView]).
     * @param savedInstanceState Bundle containing the fragment's saved state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Let the window draw the system bar backgrounds
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Runs here rather than in onCreateDialog because the dialog window is only reliably
        // present once the view exists.
        dialog?.window?.apply {
            statusBarColor = Color.WHITE
        }
    }

    /**
     * Creates the dialog associated with this fragment.
     *
     * - Sets the [STYLE_NO_FRAME] style with the compliance dialog theme.
     * - Returns a custom dialog using the [theme] property.
     *
     * @param savedInstanceState The fragment's saved instance state, if any.
     * @return The dialog to be shown by the fragment.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle is called before the dialog is built so that theme already returns the
        // compliance theme when it is passed on the next line.
        setStyle(STYLE_NO_FRAME, R.style.compliance_dialog_theme)
        return ComplianceDialog(activity, theme)
    }

    /**
     * Custom dialog class to override back press behavior.
     *
     * - Overrides [onBackPressed] to show the exit confirmation of the fragment.
     */
    inner class ComplianceDialog(context: FragmentActivity?, theme: Int) : Dialog(context as Context, theme) {
        /**
         * Back does not close the dialog silently; it routes through the same exit confirmation as
         * the decline button, so leaving always needs an explicit choice.
         */
        override fun onBackPressed() {
            showExitConfirmation()
        }
    }

    /**
     * Called when the fragment is first created.
     *
     * - Retrieves arguments passed to the fragment, such as the layout resource ID,
     *   the legal compliance heading text, and the legal compliance URL.
     * - These values are used later to customize the fragment's UI and behavior.
     *
     * @param savedInstanceState Bundle containing the fragment's saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            layoutResourceId = args.getInt(ARG_LAYOUT_RESOURCE_ID)
            // A missing argument becomes an empty string, so the fields are never null.
            legalComplianceHeading = args.getString(ARG_LEGAL_COMPLIANCE_HEADING).orEmpty()
            legalComplianceUrl = args.getString(ARG_LEGAL_COMPLIANCE_URL).orEmpty()
        }
    }

    /**
     * Set up the views for the fragment.
     *
     * - Binds the heading text and configures the WebView.
     * - Responsible for setting up all the views in the fragment's UI.
     */
    private fun setupViews() {
        bindHeading()
        setupWebView()
    }

    /**
     * Binds the legal compliance heading to the corresponding TextView.
     */
    private fun bindHeading() {
        parentView.findViewById<TextView>(R.id.heading_text)!!.text = legalComplianceHeading
    }

    /**
     * Configures and initializes the WebView.
     *
     * - Sets the WebView content to be loaded from the legal compliance URL.
     */
    private fun setupWebView() {
        webView.apply {
            isVerticalScrollBarEnabled = true
            requestFocus()
            // This encoding is used only when the page does not declare its own charset.
            settings.defaultTextEncodingName = "utf-8"
            // The page starts loading before the clients below are attached, so early page events
            // may reach the default clients and miss the progress bar.
            loadUrl(legalComplianceUrl)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the bar once the page finishes; a later progress event shows it again.
                progressBar.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Each progress update makes the bar visible again, so a new navigation brings it
                // back.
                progressBar.visibility = View.VISIBLE
                progressBar.progress = newProgress
            }
        }
    }

    /**
     * Binds the decline and accept button click listeners.
     */
    private fun bindButtons() {
        parentView.findViewById<TextView>(R.id.accept_button)!!.setOnClickListener {
            // The callback runs before dismiss; if none was set, accepting only closes the dialog
            // and saves nothing.
            onAcceptButtonClick?.invoke()
            dismiss()
        }
        parentView.findViewById<TextView>(R.id.decline_button)!!.setOnClickListener {
            showExitConfirmation()
        }
    }

    /**
     * Shows the exit confirmation dialog.
     */
    private fun showExitConfirmation() {
        // A second dialog is built on each back press or decline, so repeated presses can stack
        // confirmations.
        val (dialogView, dialog) = DialogInflater.inflateDialog(activity as Context, R.layout.exit_confirmation_dialog)
        dialogView.findViewById<TextView>(R.id.dialog_message)!!.text = getString(R.string.exit_confirmation_message)
        dialogView.findViewById<TextView>(R.id.cancel_button)!!.setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.exit_button)!!.setOnClickListener {
            dialog.dismiss()
            // Exit closes the whole host activity, not just this dialog; if the fragment is
            // already detached, it only closes the confirmation.
            if (activity != null) activity!!.finish()
        }
    }

    companion object {

        private const val ARG_LAYOUT_RESOURCE_ID = "layoutResourceId"
        private const val ARG_LEGAL_COMPLIANCE_HEADING = "legalComplianceHeading"
        private const val ARG_LEGAL_COMPLIANCE_URL = "legalComplianceUrl"

        /**
         * Creates a new instance of [LegalComplianceDialogFragment].
         *
         * - The instance is configured with the given layout resource ID, heading text,
         *   and compliance URL to load in the WebView.
         *
         * @param layoutResourceId The resource ID of the layout to be used for the fragment.
         * @param legalComplianceHeading The heading text to display in the fragment.
         * @param legalComplianceURL The URL to load in the WebView for legal compliance information.
         * @return A new instance of [LegalComplianceDialogFragment] with the provided parameters.
         */
        fun newInstance(
            layoutResourceId: Int,
            legalComplianceHeading: String,
            legalComplianceURL: String
        ): LegalComplianceDialogFragment = LegalComplianceDialogFragment().apply {
            // Values are passed as arguments rather than constructor parameters so that a fragment
            // the system recreates still gets them back in onCreate.
            val args = Bundle().apply {
                putInt(ARG_LAYOUT_RESOURCE_ID, layoutResourceId)
                putString(ARG_LEGAL_COMPLIANCE_HEADING, legalComplianceHeading)
                putString(ARG_LEGAL_COMPLIANCE_URL, legalComplianceURL)
            }
            arguments = args
        }
    }
}
