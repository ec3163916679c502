/*
 * Shows the logging settings screen: the current log level and output target, read from a view
 * model shared across the navigation graph. The screen also lets the user open the log level
 * screen, choose an output target in a dialog, clear logs, and open a dialog that hands off to a
 * selected app. Settings flow from the view model's settings LiveData into the text views through
 * one observer, and every change made here goes back through that same LiveData. A level chosen on
 * the log level screen returns as the "LogLevel" fragment argument. onCreateView must run before
 * onViewCreated, because the label array and progress dialog it creates are used there.
 */
package com.pelvaro.client.Receiver.logger.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.navGraphViewModels
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.logger.WorkspaceLogLevels
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog
import com.pelvaro.client.Receiver.ui.dialogs.WelcomeProgressDialog
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.sdk.core.api.CoreSdk
import com.pelvaro.sdk.logging.api.Logger
import com.google.android.material.snackbar.Snackbar

class LogSettingsFragment : Fragment() {

    /**
     * Labels indexed by the value mapToWorkspaceLevel returns, so the array needs an entry at
     * every level value that WorkspaceLogLevels produces.
     */
    private lateinit var logLevelArray: Array<String>
    /**
     * Created in onCreateView; calling showProgress before then throws, because the property is
     * lateinit.
     */
    private lateinit var progressDialog: WelcomeProgressDialog
    private var reproIssueDialog: BaseDialog? = null

    /**
     * Replaced on every showLocationDialog call, so onDestroyView checks isInitialized before
     * dismissing it.
     */
    lateinit var locationDialog: AlertDialog


    val viewModelFactory: ViewModelProvider.Factory = ComposeIssueViewModelFactory(LoggerDataSource())
    /**
     * Scoped to R.id.nav_graph, so other destinations in that graph share this instance; the
     * factory is only consulted when the scope has no view model yet.
     */
    private val viewModel: ComposeIssueViewModel by navGraphViewModels(R.id.nav_graph) { viewModelFactory }


    companion object {}

    /**
     * Dialogs are shown or dismissed only while this is true; requireActivity throws if the
     * fragment is detached.
     */
    private fun isActivityActive(): Boolean {
        return !(requireActivity().isFinishing)
    }

    private fun navigateToLogLevel(navController: NavController, view: View) {
        // This does nothing until the settings LiveData holds a value.
        val settings = viewModel.logSettingLiveData.value ?: return
        // The log level screen receives the workspace level, not the raw logger ordinal.
        val action = LogSettingsFragmentDirections.actionToLogLevelFragment()
            .setLogLevel(mapToWorkspaceLevel(settings.defaultLoggerLevel))
        navController.navigate( action)
    }

    private fun onLocationClick(view: View) {
        // This does nothing if the settings have not been loaded yet.
        viewModel.logSettingLiveData.value?.let { showLocationDialog(it) }
    }

    /**
     * The progress dialog stays up until onSettingsChanged or a non-empty message dismisses it.
     */
    private fun onSendClick(view: View) {
        showProgress(true)
        viewModel.clearLogs()
        setButtonEnabled(true)
    }

    /**
     * A null value only hides the progress dialog and leaves the views unchanged.
     */
    private fun onSettingsChanged(settings: LogSettings?) {
        showProgress(false)
        settings?.let { updateSettingsViews(it) }
    }

    /**
     * Empty messages are ignored, which also skips the value that clearMessage leaves behind.
     */
    private fun onMessageChanged(msg: String) {
        if (!TextUtils.isEmpty(msg)) {
            showProgress(false)
           // The snackbar is anchored above the send button when the fragment still has a view;
           // otherwise the anchor is null.
           Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT)
            .setAnchorView(view?.findViewById(R.id.btnSend))
                .show()
            viewModel.clearMessage()
        }
    }

    private fun onReproIssueClick(view: View) {
        showReproIssueDialog()
    }

    private fun showLocationDialog(logSetting: LogSettings) {
        val alertDialog = AlertDialog.Builder(activity)
        val viewDialog = layoutInflater.inflate(R.layout.log_location_dialog, null)
        alertDialog.setView(viewDialog)

        val cancelButton: Button = viewDialog.findViewById(R.id.cancelButton)
        val radioGroup: RadioGroup = viewDialog.findViewById(R.id.radioGroupLocation)
        locationDialog = alertDialog.create()
        // Any output value other than the FILE or CONSOLE ordinal preselects the "both" option.
        when (logSetting.defaultLoggerOutput) {
            CoreSdk.LoggingTarget.FILE.ordinal -> radioGroup.check(R.id.radioBtnFile)
            CoreSdk.LoggingTarget.CONSOLE.ordinal -> radioGroup.check(R.id.radioBtnConsole)
            else -> radioGroup.check(R.id.radioBtnBoth)
        }
        // The listener is attached after the preselection, so the initial check does not count as
        // a user choice.
        radioGroup.setOnCheckedChangeListener { group, checkedId -> onLocationSelected(viewDialog, logSetting, group, checkedId) }
        cancelButton.setOnClickListener { v -> onLocationCancel(v) }
        if(isActivityActive()) locationDialog.show()
    }

    /**
     * i is the checked radio button id, and its text becomes the location label. For example,
     * checking radioBtnFile sets FILE.ordinal; any id other than console or file, including
     * radioBtnBoth, sets 3.
     */
    private fun onLocationSelected(viewDialog: View, logSetting: LogSettings, radioGroup: RadioGroup, i: Int) {
        val sendButton: Button = requireView().findViewById(R.id.btnSend)
        sendButton.setEnabled(true)
        val textLogLocation: TextView = requireView().findViewById(R.id.textLogLocation)
        textLogLocation.setText(viewDialog.findViewById<RadioButton>(i).getText())
          when(i) {
            R.id.radioBtnConsole -> viewModel.setLogMode(CoreSdk.LoggingTarget.CONSOLE.ordinal)
            R.id.radioBtnFile -> viewModel.setLogMode(CoreSdk.LoggingTarget.FILE.ordinal)
            // console and file together
            else -> { viewModel.setLogMode(3) }
        }
        // Reassigning the same object still notifies observers, so onSettingsChanged redraws both
        // labels from logSetting.
        viewModel.logSettingLiveData.value = logSetting
        if(isActivityActive()) locationDialog.dismiss()
    }

    private fun onLocationCancel(v: View?) {
        if(isActivityActive()) locationDialog.dismiss()
    }

    private fun showReproIssueDialog() {
        if(!isActivityActive()) return
        // A new dialog is built on each click, and its buttons are handled by
        // ReproIssueDialogListener.
        reproIssueDialog = BaseDialog(requireActivity(), layoutInflater)
        reproIssueDialog?.run {
            setTitle(R.string.repro_issue_dialog)
            setMessage(R.string.repro_issue_message)
            setCancelable(true)
            setNegativeButton(com.pelvaro.clmsdk.R.string.strCancel)
            setPositiveButton(R.string.str_continue)
            show(ReproIssueDialogListener(), true)
        }
    }

    private fun showProgress(show: Boolean) {
       if(show) {
           // This guard keeps a second show call from stacking on a dialog that is already
           // visible.
           if(progressDialog.isShowing) return
           progressDialog.show()
       } else {
           progressDialog.dismiss()
       }
    }

    /**
     * Enabling and disabling also move focus to the button.
     */
    fun setButtonEnabled(enable: Boolean) {
        val btnSend = requireView().findViewById<Button>(R.id.btnSend)
        btnSend.isEnabled = enable
        btnSend.isClickable = enable
        btnSend.requestFocus()
    }

    private fun updateSettingsViews(settings: LogSettings) {
        val textLogLevel: TextView = requireView().findViewById(R.id.textLogLevel)
        // The raw logger ordinal is mapped first, so the label comes from the three-level scale
        // and not from the logger's own levels.
        textLogLevel.text = logLevelArray[mapToWorkspaceLevel(settings.defaultLoggerLevel)]

        val textLogLocation: TextView = requireView().findViewById(R.id.textLogLocation)

        // This mapping matches the preselection in showLocationDialog; if the activity is gone,
        // the label is set to null.
        var logTargetString: String? = null
        if (settings.defaultLoggerOutput == CoreSdk.LoggingTarget.CONSOLE.ordinal) {
            logTargetString = getActivity()?.getString(R.string.console)
        } else if(settings.defaultLoggerOutput == CoreSdk.LoggingTarget.FILE.ordinal) {
            logTargetString = getActivity()?.getString(R.string.file)
        } else {
            logTargetString = getActivity()?.getString(R.string.both)
        }

        textLogLocation.text = logTargetString
    }

    /**
     * Thresholds are checked in order, so each ordinal lands in the first band it fits: at or
     * below INFO gives LOW, above INFO up to DEBUG6 gives MEDIUM, and anything above DEBUG6 gives
     * VERBOSE.
     */
    fun mapToWorkspaceLevel(logLevel: Int): Int {
        return when {
            logLevel <= Logger.LoggerLevel.INFO.ordinal -> {
                WorkspaceLogLevels.LOW.level
            }
            logLevel <= Logger.LoggerLevel.DEBUG6.ordinal -> {
                WorkspaceLogLevels.MEDIUM.level
            }
            else -> WorkspaceLogLevels.VERBOSE.level
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logLevelArray = resources.getStringArray(R.array.log_level_new)
        progressDialog = WelcomeProgressDialog(getActivity())
        return inflater.inflate(R.layout.log_settings_fragment, container, false)
    }

    /**
     * Each time the fragment resumes, the activity toolbar is retitled for this screen.
     */
    override fun onResume() {
        val activity = requireActivity()
        (activity.findViewById<Toolbar>(R.id.toolbar))?.run {
            title = getString(R.string.log_settings)
        }

        if (activity is SupportActivity) {
            activity.setToolbarMode(2)
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // Closes an open location dialog before the view goes, since its listener calls
        // requireView, which would throw afterwards.
        if (::locationDialog.isInitialized) locationDialog.dismiss()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navController = Navigation.findNavController(view)
        // The send button starts disabled and is enabled only by a level or location change, or by
        // clearing logs.
        setButtonEnabled(false)

        requireView().findViewById<LinearLayout>(R.id.layoutLogLevel).setOnClickListener { view -> navigateToLogLevel(navController, view) }
        requireView().findViewById<LinearLayout>(R.id.layoutLogLocation).setOnClickListener { view -> onLocationClick(view) }
        // The "clear logs" row is wired to onSendClick; the send button itself opens the repro
        // dialog below.
        requireView().findViewById<LinearLayout>(R.id.layoutClearLogs).setOnClickListener { view -> onSendClick(view) }

        viewModel.logSettingLiveData.observe(viewLifecycleOwner) { settings -> onSettingsChanged(settings) }

        // Arguments carry the level chosen on the log level screen. If settings have not loaded,
        // nothing is applied, and the progress dialog shown here waits for the observer to dismiss
        // it.
        arguments?.let { bundle ->
            showProgress(true)
            viewModel.logSettingLiveData.value?.let { settings ->
                val logLevelEnum = bundle.getInt("LogLevel", settings.defaultLoggerLevel)
                AppLog.info("LogLevelFragment", "Got : $logLevelEnum in log setting agrumnents")
                logLevelEnum?.let {
                    if(it != settings.defaultLoggerLevel) {
                        viewModel.setLogLevel(it)
                        setButtonEnabled(true)
                    }
                }
            }
        }

        viewModel.messageLiveData.observe(viewLifecycleOwner) { msg -> onMessageChanged(msg)}

        requireView().findViewById<Button>(R.id.btnSend).setOnClickListener { v -> onReproIssueClick(v) }
    }

    /**
     * Continue launches the selected app package unless it is this app, then finishes the hosting
     * activity. Cancel and neutral only close the dialog.
     */
    inner class ReproIssueDialogListener : BaseDialog.ButtonListener {
        override fun onPositiveClick(dialog: DialogInterface, which: Int) {
            if(requireActivity().packageName != viewModel.selAppPackage) {
                XMAdapter.getInstance().launchApplication(viewModel.selAppPackage)
            }
            dialog.dismiss()
            requireActivity().finish()
        }

        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        override fun onNeutralClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }

        override fun onClick(v: View?) {
        }

    }
}
