package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import app.callback2.ILogger
import logging4.AndroidLogger

internal class BrowserErrorView : LinearLayout, View.OnClickListener {
    internal lateinit var errorImageView: ImageView
    internal lateinit var errorDescriptionView: TextView
    internal lateinit var errorTitleView: TextView
    internal lateinit var errorCodeView: TextView
    internal lateinit var errorRetryView: TextView
    private var callback: ErrorViewCallback? = null
    private val logger: ILogger = AndroidLogger()
    private val tag = "BrowserErrorView"

    constructor(context: Context?) : super(context) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews(context)
    }

    /**
     * Initialize views inflates the browser_web_view_error_layout, binds it to current view
     * which is an Linear layout implementation.
     */
    private fun initViews(context: Context?) {
        // Inflating with this as root attaches the layout to this LinearLayout, so the lookups
        // below search the inflated children.
        val view: View =
            inflate(context, R.layout.browser_web_view_error_layout, this)
        errorImageView = view.findViewById(R.id.error_view_image)
        errorTitleView = view.findViewById(R.id.error_view_title)
        errorDescriptionView = view.findViewById(R.id.error_view_description)
        errorCodeView = view.findViewById(R.id.error_view_code_button)
        errorRetryView = view.findViewById(R.id.error_view_retry_button)
        // Only the retry button routes clicks here; onClick dispatches on its id.
        errorRetryView.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Clicks before setCallback are ignored because callback stays null.
            R.id.error_view_retry_button -> callback?.onRetry()
        }
    }

    /**
     * Set the callback invoked when the retry button is clicked.
     */
    internal fun setCallback(errorViewCallback: ErrorViewCallback) {
        callback = errorViewCallback
    }

    /**
     * Set the error view based on the error description received
     * Informed user when Internet is disconnected.
     * For other errors we show error code other than just hitting the retry button
     */
    internal fun setErrorView(errorDescription: String) {
        // The full description is logged on every call, before any view changes.
        logger.debug(
            tag,
            "setErrorView called for error description : $errorDescription"
        )
        // Start from the code-shown state; only the disconnected branch swaps it to show retry
        // instead of the error code.
        errorRetryView.visibility = GONE
        errorCodeView.visibility = VISIBLE
        // Matched by exact string, so any description differing in case or prefix falls to the
        // generic branch.
        when (errorDescription) {
            // No internet connection.
            "net::ERR_INTERNET_DISCONNECTED" -> {
                errorImageView.setImageResource(R.drawable.ic_no_internet)
                errorTitleView.text = context.getString(R.string.no_internet_title)
                errorDescriptionView.text = context.getString(R.string.no_internet_description)
                // Offline errors are transient, so retry is offered instead of an error code.
                errorRetryView.visibility  = VISIBLE
                errorCodeView.visibility = GONE
            }
            // Incorrect URL. incorrect or unknown domain.
            "net::ERR_NAME_NOT_RESOLVED" -> {
                errorImageView.setImageResource(R.drawable.ic_error)
                errorTitleView.text = context.getString(R.string.error_title)
                errorDescriptionView.text = context.getString(R.string.name_not_resolved_description)
                // The raw description, for example "net::ERR_NAME_NOT_RESOLVED", is shown through
                // the error_code format string.
                errorCodeView.text = context.getString(R.string.error_code, errorDescription)
            }
            else -> {
                // Any other errors reported by framework.
                errorImageView.setImageResource(R.drawable.ic_error)
                errorTitleView.text = context.getString(R.string.error_title)
                errorDescriptionView.text = context.getString(R.string.generic_error_description)
                errorCodeView.text = context.getString(R.string.error_code, errorDescription)
            }
        }
    }

    /**
     * Error view callback interface to handle Retry action
     */
    interface ErrorViewCallback {
        fun onRetry()
    }
}
